/*
 * Two process-wide flags that any screen reads and writes directly; the private constructor keeps
 * the class from being instantiated.
 */
package adapters;

/**
 * Whether the quiz player is open, and whether the screens that list quizzes should reload once it
 * has closed (an attempt may have changed).
 */
public final class QuizState {
    public static boolean refreshRequired = false;
    public static boolean quizOpen = false;

    private QuizState() {
    }
}
