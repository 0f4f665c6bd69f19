// Stand-in for com.szagurskii:patternedtextwatcher (not served): a TextWatcher that keeps the text in the form of a
// pattern. Each specialChar of the pattern is a slot for one typed character; every other pattern character is
// fixed and is filled in (fillExtraCharactersAutomatically) and deleted (deleteExtraCharactersAutomatically) by
// the watcher. respectPatternLength drops input beyond the pattern; otherwise saveAllInput keeps it at the end.
// Only the Builder calls that InfoDesk makes; written from them, not from the library.
package com.szagurskii.patternedtextwatcher;

import android.text.Editable;
import android.text.TextWatcher;

public class PatternedTextWatcher implements TextWatcher {
    private final String pattern;
    private final char specialChar;
    private final boolean fillExtra;
    private final boolean deleteExtra;
    private final boolean respectLength;
    private final boolean saveAllInput;
    private boolean deleting;
    private boolean selfChange;

    private PatternedTextWatcher(Builder b) {
        this.pattern = b.pattern;
        this.specialChar = b.specialChar;
        this.fillExtra = b.fillExtra;
        this.deleteExtra = b.deleteExtra;
        this.respectLength = b.respectLength;
        this.saveAllInput = b.saveAllInput;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        this.deleting = after < count;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (this.selfChange || (this.deleting && !this.deleteExtra)) {
            return;
        }
        // the user's characters: all but the pattern's fixed characters standing at their place
        StringBuilder input = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (i >= this.pattern.length() || this.pattern.charAt(i) == this.specialChar || s.charAt(i) != this.pattern.charAt(i)) {
                input.append(s.charAt(i));
            }
        }
        // fixed characters up to each slot; none after the last typed character (so a deletion removes them)
        StringBuilder out = new StringBuilder();
        int k = 0;
        for (int i = 0; i < this.pattern.length() && k < input.length(); i++) {
            out.append(this.pattern.charAt(i) == this.specialChar ? input.charAt(k++) : this.pattern.charAt(i));
        }
        if (this.fillExtra && !this.deleting && k > 0) {
            while (out.length() < this.pattern.length() && this.pattern.charAt(out.length()) != this.specialChar) {
                out.append(this.pattern.charAt(out.length()));
            }
        }
        if (k < input.length() && !this.respectLength && this.saveAllInput) {
            out.append(input, k, input.length());
        }
        if (!out.toString().equals(s.toString())) {
            this.selfChange = true;
            s.replace(0, s.length(), out);
            this.selfChange = false;
        }
    }

    public static class Builder {
        private final String pattern;
        private char specialChar = '#';
        private boolean fillExtra;
        private boolean deleteExtra;
        private boolean respectLength = true;
        private boolean saveAllInput;

        public Builder(String pattern) {
            this.pattern = pattern;
        }

        public Builder fillExtraCharactersAutomatically(boolean fill) {
            this.fillExtra = fill;
            return this;
        }

        public Builder deleteExtraCharactersAutomatically(boolean delete) {
            this.deleteExtra = delete;
            return this;
        }

        public Builder specialChar(String specialChar) {
            this.specialChar = specialChar.charAt(0);
            return this;
        }

        public Builder respectPatternLength(boolean respect) {
            this.respectLength = respect;
            return this;
        }

        public Builder saveAllInput(boolean save) {
            this.saveAllInput = save;
            return this;
        }

        public PatternedTextWatcher build() {
            return new PatternedTextWatcher(this);
        }
    }
}
