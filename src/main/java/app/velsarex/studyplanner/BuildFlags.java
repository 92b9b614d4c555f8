/*
 * Holds one build constant, TEST_ORIGIN, set to null; private constructor.
 */
package app.velsarex.studyplanner;

final class BuildFlags {
    static final String TEST_ORIGIN = null;
    private BuildFlags() {}
}
