/*
 * Callback interface with one no-argument method, onDismiss.
 */
package app.dialogs

interface DismissListener {

    fun onDismiss()

}
