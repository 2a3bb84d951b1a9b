package com.dordezo.privatebrowser.app.interfaces;

/**
 * Starts record picking with a listener to notify, and stops it again.
 */
public interface RecordPicker {
    void startRecordPicking(RecordPickerListener listener);
    void stopRecordPicking();
}
