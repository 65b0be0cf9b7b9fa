package com.torreza.view

/** One carousel page: type 4 is an image from [resId], type 3 a looping clip from the asset [path]. */
data class CarouselItem(val type: Int, val resId: Int = 0, val path: String? = null)
