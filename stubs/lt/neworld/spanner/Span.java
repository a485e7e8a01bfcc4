// Stand-in for lt.neworld.spanner (Spanner), written for this project,
// with only the members the app calls.
package lt.neworld.spanner;

/**
 * A reusable span description: each append builds a fresh span object from it, so one Span can
 * style several pieces of text.
 */
public class Span {
    private final SpanBuilder builder;

    Span(SpanBuilder builder) {
        this.builder = builder;
    }

    Object build() {
        return builder.build();
    }
}
