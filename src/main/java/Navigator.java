/**
 * An empty class that declares no fields or methods.
 */
final class Navigator {
}
