package outcome

/**
 * The result of an operation: its value or the error it failed with.
 */
sealed class Outcome<out T, out E> {
    /**
     * Nothing on the error side lets a Success stand for an Outcome with any error type.
     */
    data class Success<out T>(val value: T) : Outcome<T, Nothing>()

    data class Failure<out E>(val error: E) : Outcome<Nothing, E>()
}
