package unnamed;

/** Marks a constructor that only exists to be told apart from the private one. */
public final class ConstructorMarker {
    private ConstructorMarker() {}
}
