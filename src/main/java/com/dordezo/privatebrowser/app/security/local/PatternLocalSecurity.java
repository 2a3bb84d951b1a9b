/*
 * Pattern lock that turns the drawn cells into one string and stores it as the bundle key value.
 */
package com.dordezo.privatebrowser.app.security.local;

import java.util.List;

import me.zhanghai.android.patternlock.PatternView;

public class PatternLocalSecurity extends LocalSecurity {

    @Override
    public SecurityType getType() {
        return SecurityType.PATTERN;
    }

    /**
     * Joins each cell's toString in drawing order, so the same cells in another order give a
     * different key; an empty pattern gives "".
     */
    public void confirmPattern(List<PatternView.Cell> pattern) {
        String password = "";
        for (PatternView.Cell cell : pattern) {
            password += cell.toString();
        }
        bundle.setKeyValue(password);
    }
}
