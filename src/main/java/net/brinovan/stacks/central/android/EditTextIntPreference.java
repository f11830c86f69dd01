/*
 * Lets a text-entry preference be stored as an int rather than a string, converting in both
 * directions.
 */
package net.brinovan.stacks.central.android;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/** EditTextPreference that persists as int instead of string */
public class EditTextIntPreference extends EditTextPreference {

  public EditTextIntPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public EditTextIntPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public EditTextIntPreference(Context context) {
    super(context);
  }

  @Override
  protected String getPersistedString(String defaultReturnValue) {
    // The passed default is ignored, so with nothing stored the field shows "-1".
    return String.valueOf(getPersistedInt(-1));
  }

  @Override
  protected boolean persistString(String value) {
    try {
      // Text that is not a whole number, including an empty string, throws here, so false is
      // returned and nothing is stored.
      return persistInt(Integer.valueOf(value));
    } catch (NumberFormatException e) {
      return false;
    }
  }
}
