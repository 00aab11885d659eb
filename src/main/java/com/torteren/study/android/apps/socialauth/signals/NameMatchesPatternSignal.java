package com.torteren.study.android.apps.socialauth.signals;

import android.content.res.Resources;

import com.torteren.study.android.apps.socialauth.R;
import com.torteren.study.android.apps.socialauth.datacollection.ContactData;

import java.util.regex.Pattern;

/**
 * Determines whether the name of a contact matches one of the patterns listed
 * in the resources. These patterns should match names that users want to
 * consider special contacts.
 */
public class NameMatchesPatternSignal extends SignalExtractor<Boolean> {

  private static final String SIGNAL_EXTRACTOR_NAME_BASE = "matches_pattern_signal";

  private final Pattern[] patterns;

  public NameMatchesPatternSignal(Resources res) {
    super(SIGNAL_EXTRACTOR_NAME_BASE);
    // A malformed entry makes Pattern.compile throw in this constructor.
    String[] patternsAsStrings = res.getStringArray(R.array.scoring_contact_names_regex_list);
    patterns = new Pattern[patternsAsStrings.length];

    for (int i = 0; i < patternsAsStrings.length; i++) {
      // Each resource entry is compiled as a regex, not quoted, so its metacharacters take effect.
      // The \b on both sides makes "ann" match "Ann Lee" but not "Joanna".
      String patternString = patternsAsStrings[i];
      // Match on word boundaries
      patterns[i] =
          Pattern.compile("\\b" + patternString + "\\b",
              Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }
  }

  @Override
  public Boolean extract(ContactData contactDetails) {
    // Stops at the first pattern found anywhere in the display name. An empty resource list always
    // gives false.
    for (int i = 0; i < patterns.length; i++) {
      Pattern pattern = patterns[i];
      if (pattern.matcher(contactDetails.getContactDetails().getDisplayName()).find()) {
        return true;
      }
    }
    return false;
  }
}
