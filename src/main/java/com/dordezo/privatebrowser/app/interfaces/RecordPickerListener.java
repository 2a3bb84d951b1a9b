package com.dordezo.privatebrowser.app.interfaces;

import com.dordezo.privatebrowser.Database.Record;

/**
 * Receives the Record chosen while record picking is active.
 */
public interface RecordPickerListener {
    void onRecordPicked(Record record);
}
