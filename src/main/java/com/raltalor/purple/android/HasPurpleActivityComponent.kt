package com.raltalor.purple.android

/**
 * An activity that hands out the application component to its fragments and views.
 */
interface HasPurpleActivityComponent {

    /**
     * Implementations here return the application's single component, not one per activity.
     */
    val purpleActivityComponent: ApplicationComponent
}
