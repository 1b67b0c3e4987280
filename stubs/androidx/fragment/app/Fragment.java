/*
 * Stand-in for androidx.fragment (not served here): empty. Ion.with has an
 * overload on it, so javac needs the class. Kept out of the jar.
 */
package androidx.fragment.app;

/**
 * Empty here, unlike androidx's Fragment, which carries the whole fragment lifecycle.
 */
public class Fragment {
}
