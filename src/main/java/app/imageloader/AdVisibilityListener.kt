package app.imageloader

/**
 * Told by VisibilityCheck whether its view is on screen; checkVisibility measures how much of it.
 */
interface AdVisibilityListener {
    fun checkVisibility()

    fun onViewDetached()

    /**
     * By default, becoming visible triggers a new measurement, and becoming invisible does
     * nothing.
     */
    fun onVisible() = checkVisibility()

    fun onInvisible() = Unit
}
