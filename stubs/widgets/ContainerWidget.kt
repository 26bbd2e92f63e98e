// Stand-in for the storytelling engine's root widget of a page, with its style.
package widgets

class ContainerWidget(val style: Style?) {
    class Style(val backgroundColor: String?)

    class Controller(val widget: Any)
}
