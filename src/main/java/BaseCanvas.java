/**
 * An empty class that declares no fields or methods.
 */
class BaseCanvas {
}
