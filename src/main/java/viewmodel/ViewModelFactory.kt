package viewmodel

/** The settings screens' name for the view-model factory of the reader's `pager` package. */
typealias ViewModelFactory<T> = pager.ViewModelFactory<T>
