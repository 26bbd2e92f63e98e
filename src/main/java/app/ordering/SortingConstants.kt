/*
 * Empty class whose private constructor stops it being created outside itself; it extends
 * SortingIntermediate.
 */
package app.ordering

class SortingConstants private constructor() : SortingIntermediate() {

}
