/*
 * Stand-in for androidx.fragment (not served here): empty. Ion needs the
 * class to load. Kept out of the jar.
 */
package androidx.fragment.app;

/**
 * Empty here, unlike androidx's FragmentActivity, which adds fragment management on top of
 * Activity.
 */
public class FragmentActivity extends android.app.Activity {
}
