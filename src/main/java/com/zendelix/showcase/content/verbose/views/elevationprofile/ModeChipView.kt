/*
 * Shows a chip for the current elevation profile mode and lets the user pick another one from a
 * popup menu. setModes stores the modes and the user and starts icon downloads into iconCache,
 * keyed by mode title. It then reveals the view and selects the initial mode. selectMode notifies
 * the listener, but it updates the chip text and icon only when the user's membership level covers
 * the mode's pro level. Icons arrive asynchronously, so each finished download is put on the chip
 * only if its mode is still the selected one.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.toBitmap
import androidx.core.view.isVisible
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.alpeadriatrail.R
import com.zendelix.navigation.R as NavigationR
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.objects.ooi.ElevationProfileMode
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.ThemeUtils
import com.zendelix.showcase.framework.views.ChipView
import utils.ViewGroupUtils
import app.display.DisplayUtils
import kotlin.math.roundToInt

/** Dropdown with the applicable modes for a given track. */
class ModeChipView(context: Context) : ConstraintLayout(context, null) {

    /**
     * Set through setListener; until then mode changes are not reported to anyone.
     */
    private var listener: ModeSelectionListener? = null

    private var modes: List<ElevationProfileMode> = emptyList()
    private var user: User? = null
    /**
     * Keyed by mode title, so two modes with the same title share one icon.
     */
    private val iconCache: MutableMap<String, Drawable> = mutableMapOf()
    /**
     * Read by the download callbacks to decide whether a finished icon belongs on the chip.
     */
    private var selectedMode: ElevationProfileMode? = null
    private var chip: ChipView? = null

    init {
        initView(context)
    }

    private fun initView(context: Context) {
        inflate(context, R.layout.view_elevation_profile_mode_selection, this)
        chip = findViewById(R.id.mode_chip)
        chip?.setOnClickListener { onChipClicked() }
        chip?.isClickable = true

        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // The view stays hidden until setModes receives a non-empty list.
        isVisible = false
        isClickable = false

        // Force dark is turned off on API 29 and later, so the system does not recolor the
        // explicit night and day colors set below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            chip?.isForceDarkAllowed = false
        }

        // Night mode uses white text and outline on a dark gray fill; day mode swaps the two
        // colors.
        if (ThemeUtils.isNightMode(context)) {
            chip?.setTextColorRes(NavigationR.color.oa_white)
            chip?.setColorRes(R.color.oa_gray_27)
            chip?.setOutlineColorRes(NavigationR.color.oa_white)
            chip?.setClosableIconColor(NavigationR.color.oa_white)
        } else {
            chip?.setTextColorRes(R.color.oa_gray_27)
            chip?.setColorRes(NavigationR.color.oa_white)
            chip?.setOutlineColorRes(R.color.oa_gray_27)
            chip?.setClosableIconColor(R.color.oa_gray_27)
        }
    }

    private fun onChipClicked() {
        showModeMenu()
    }

    /**
     * Does nothing until the icon for this title is cached; the download callback calls it again
     * once the icon arrives.
     */
    private fun setIcon(title: String?) {
        iconCache[title]?.let {
            chip?.setIcon(it, DisplayUtils.dpToPx(context, 24f))
        }
    }

    fun selectMode(mode: ElevationProfileMode?) {
        // A null mode falls back to the first mode. If the list is also empty, the method returns
        // without changing anything.
        val newMode = mode ?: modes.firstOrNull() ?: return
        selectedMode = newMode

        // The listener is notified before the membership check, so it also hears about modes that
        // the chip will not display.
        listener?.onModeSelected(newMode)

        // With no user or membership, the level counts as -1. Example: proLevel 1 and level 0
        // gives 1 > 0, so the chip keeps its old text and icon even though selectedMode has
        // already changed.
        val tooExpensive = newMode.proLevel > (user?.membership?.level ?: -1)

        if (tooExpensive) {
            return
        }

        chip?.text = newMode.title
        setIcon(newMode.title)
    }

    fun setModes(
        modes: List<ElevationProfileMode>,
        selectedMode: ElevationProfileMode,
        localUser: User?
    ) {
        // An empty list is ignored entirely: the previous modes, user and visibility all remain.
        if (modes.isEmpty()) {
            return
        }

        this.modes = modes
        this.user = localUser

        modes.forEach { mode ->
            if (isAttachedToWindow && ViewGroupUtils.getActivity(this)?.isDestroyed != true) {
                OAGlide.with(context)
                    .load(OAX(context).platformData().iconFontIconUrl(IconFontIconQuery.builder().name(mode.icon).build()))
                    .into(
                        object : CustomTarget<Drawable>() {
                            override fun onResourceReady(
                                resource: Drawable,
                                transition: Transition<in Drawable>?
                            ) {
                                // Scales the icon to 24dp high and keeps its aspect ratio: a 48x32
                                // bitmap with a height of 72px gets a width of 48/32*72 = 108.
                                val height = DisplayUtils.dpToPx(context, 24f)
                                val width = (resource.toBitmap().width.toFloat() /
                                        resource.toBitmap().height * height).roundToInt()

                                iconCache[mode.title] = BitmapDrawable(
                                    resources,
                                    Bitmap.createScaledBitmap(resource.toBitmap(), width, height, false)
                                )

                                // Compared by title because the selection may have changed while
                                // the image was loading.
                                if (this@ModeChipView.selectedMode?.title == mode.title) {
                                    setIcon(mode.title)
                                }
                            }

                            override fun onLoadCleared(placeholder: Drawable?) {
                                // no-op
                            }
                        }
                    )
            }
        }

        // The view is shown right away, even before any icon has loaded.
        isVisible = true

        // Selecting the initial mode also notifies the listener.
        selectMode(selectedMode)
    }

    private fun showModeMenu() {
        // The menu is anchored to the chip, or to this view if the chip was not found.
        val menu = PopupMenu(context, chip ?: this, Gravity.END)

        modes.forEachIndexed { index, mode ->
            menu.menu.add(0, index + 1, index, mode.title).apply {
                setIcon(iconCache[mode.title])
            }
        }

        (menu.menu as? MenuBuilder)?.setOptionalIconsVisible(true)

        menu.setOnMenuItemClickListener { item ->
            selectMode(modes.getOrNull(item.itemId - 1))
            return@setOnMenuItemClickListener true
        }

        menu.show()
    }

    fun setListener(listener: ModeSelectionListener) {
        this.listener = listener
    }

    interface ModeSelectionListener {
        fun onModeSelected(mode: ElevationProfileMode)
    }

    /**
     * Returns null if the layout has no chip with the expected id.
     */
    fun getDropDownChip(): ChipView? {
        return chip
    }
}
