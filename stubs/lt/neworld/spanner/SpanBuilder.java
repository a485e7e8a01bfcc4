// Stand-in for lt.neworld.spanner (Spanner), written for this project,
// with only the members the app calls.
package lt.neworld.spanner;

/** Makes a new span object each time a Span is applied to a piece of text. */
public interface SpanBuilder {
    Object build();
}
