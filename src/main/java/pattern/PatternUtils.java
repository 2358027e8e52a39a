package pattern;

import android.content.Context;
import android.preference.PreferenceManager;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

/** The saved pattern is one string in the default shared preferences: the ids of its dots in order, such as "0125". */
public final class PatternUtils {
    static final String PATTERN_KEY = "lock_pattern";

    private PatternUtils() {
    }

    public static boolean isPatternSet(Context context) {
        // A missing key reads as an empty string, which means no pattern is set.
        return !PreferenceManager.getDefaultSharedPreferences(context).getString(PATTERN_KEY, "").isEmpty();
    }

    public static boolean checkPattern(Context context, List<PatternLockView.Dot> pattern) {
        StringBuilder ids = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) ids.append(dot.getId());
        // Dot ids are joined in drawing order and compared exactly: dots 0, 1, 2 and 5 give
        // "0125".
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PATTERN_KEY, "").contentEquals(ids);
    }
}
