/*
 * Shows a chat's images in a full-screen pager, with a toolbar that holds the sender name, a
 * relative date and share/save actions for the visible image. onViewCreated gets the
 * activity-scoped view model and the views, then posts setupToolbar. setupToolbar reads the
 * arguments, asks the view model to load the chat's images, feeds its image flow into the adapter
 * and jumps to the image whose id matches the message id. After that, each page change copies the
 * selected image's fields into the fragment, so the toolbar and menu actions follow the visible
 * page. onResume and onPause register and unregister the toolbar receiver, set and clear the
 * translucent window flags, and hide and show the activity toolbar, except while a storage
 * permission request is pending.
 */
package app.chat

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color.BLACK
import android.graphics.Color.WHITE
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams
import android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
import android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.ImagePager
import com.zoho.livechat.android.ui.activities.ChatActivity

import util.ScreenUtils
import app.util.AppUtils

import app.R

import app.help.BaseHelpFragment

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

import sharing.ShareUtils

import adapters.ImagePagerAdapter

class ImageViewerFragment : BaseHelpFragment() {

    /**
     * Comes from the activity's ViewModelProvider in onViewCreated, so it is shared with other
     * fragments of that activity. It must be set before setupToolbar or PageChangeListener reads
     * it.
     */
    private lateinit var viewModel: ImageViewerViewModel
    private lateinit var toolbar: Toolbar
    private lateinit var imagePager: ImagePager
    private lateinit var adapter: ImagePagerAdapter

    /**
     * These fields describe the image being shown. setupToolbar fills them from the arguments, and
     * PageChangeListener.onPageSelected overwrites them on each page change.
     */
    private var chatId: String = ""
    private var displayName: String? = ""
    private var fileName: String = ""
    private var messageId: String = ""
    private var timestamp = 0L
    private lateinit var extension: String
    private var currentFile: File? = null
    /**
     * True from the save request until the next onResume, so the pause caused by the permission
     * dialog leaves the full-screen window state in place.
     */
    private var waitingForPermission = false

    /**
     * Runs on the main dispatcher so collectors can touch views directly. Only its children are
     * cancelled in onDestroyView, so a recreated view can launch into it again.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    private var toolbarReceiver: BroadcastReceiver? = null

    /**
     * Mutates and returns the same Calendar, moving it to midnight in its time zone; for example,
     * 14:35:12.250 becomes 00:00:00.000 on the same day.
     */
    private fun clearTime(calendar: Calendar): Calendar {
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar
    }

    // Each broadcast toggles the toolbar together with the system UI.
    private fun createToolbarReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                toolbar.apply {
                    // The visibility read before the change decides both the system UI call and
                    // the new state, so the toolbar and system bars always flip together.
                    // INVISIBLE keeps the toolbar's layout space.
                    val isVisible = visibility == View.VISIBLE
                    if (isVisible) {
                        ScreenUtils.setSystemUiVisible(activity, false)
                    } else {
                        ScreenUtils.setSystemUiVisible(activity, true)
                    }
                    visibility = if (isVisible) View.INVISIBLE else View.VISIBLE
                }
            }
        }
    }

    /**
     * Each format call moves the formatter's internal calendar to the formatted instant, so
     * reading YEAR right after it gives that instant's year. A timestamp from the current year
     * gives "MMM dd" output, and one from another year also gets a two-digit year suffix.
     */
    private fun formatDate(timestamp: Long): String {
        val simpleDateFormat = SimpleDateFormat("yyyy", Locale.getDefault())
        simpleDateFormat.format(System.currentTimeMillis())
        val currentYear = simpleDateFormat.calendar[Calendar.YEAR]
        simpleDateFormat.format(timestamp)
        val messageYear = simpleDateFormat.calendar[Calendar.YEAR]
        val df = if (currentYear == messageYear) {
            SimpleDateFormat("MMM dd", Locale.getDefault())
        } else {
            SimpleDateFormat("MMM dd, yy", Locale.getDefault())
        }
        return df.format(timestamp)
    }

    /**
     * Must run after onViewCreated has set viewModel, imagePager and toolbar. It is posted to the
     * toolbar so the window frame has been measured when it is read.
     */
    private fun setupToolbar() {

        // On API 28 and above the window extends into the cutout, so the top of the visible frame
        // (the status bar height) becomes the toolbar's top margin to keep it out from under the
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity?.window?.apply {
                attributes =
                    activity?.window?.attributes.apply { this?.layoutInDisplayCutoutMode = LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES }
            }
            val r = Rect()
            activity?.window?.decorView?.getWindowVisibleDisplayFrame(r)
            val statusBarHeight = r.top
            val layoutParams = toolbar.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topMargin = statusBarHeight
            toolbar.layoutParams = layoutParams
        }
        context?.let {
            toolbar.navigationIcon = ResourcesCompat.getDrawable(
                it.resources,
                R.drawable.ic_back,
                it.theme
            )
        }
        toolbar.setNavigationOnClickListener {
            onNavigationClick(it)
        }
        toolbar.inflateMenu(R.menu.image_viewer)
        if (toolbar.overflowIcon != null) {
            toolbar.overflowIcon?.colorFilter =
                PorterDuffColorFilter(WHITE, PorterDuff.Mode.SRC_ATOP)
        }
        toolbar.setOnMenuItemClickListener {
            onMenuItemSelected(it)
        }
        // A missing string argument falls back to "", display_name may stay null, and a missing
        // time reads as 0.
        arguments?.let {
            chatId = it.getString("chat_id") ?: ""
            messageId = it.getString("message_id") ?: ""
            displayName = it.getString("display_name")
            fileName = it.getString("file_name") ?: ""
            timestamp = it.getLong("time")
            MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(fileName.substring(fileName.lastIndexOf(".") + 1))
        }
        viewModel.loadImages(chatId)
        // The adapter starts empty, and the collector below fills it.
        adapter = ImagePagerAdapter(requireActivity(), listOf())
        imagePager.setAdapter(adapter)
        scope.launch {
            // Each emission replaces the adapter contents and, if an image's imageid equals
            // messageId, jumps to it without animation and records its file. If nothing matches,
            // the pager stays put. messageId follows page changes, so later emissions keep the
            // viewed image selected.
            viewModel.images.collectLatest { images ->
                adapter.setImages(images)
                adapter.notifyDataSetChanged()
                for (index in images.indices) {
                    val image = images[index]
                    if (image.imageid == messageId) {
                        currentFile = image.file
                        imagePager.setCurrentItem(index, false)
                        break
                    }
                }
            }
        }
        toolbar.title = displayName
        // For example, a message from earlier today gets the "today" string, a comma, then the
        // time from AppUtils.formatTime.
        toolbar.subtitle =
            formatTimestamp(timestamp) + ", " + AppUtils.formatTime(timestamp)
        imagePager.addOnPageChangeListener(PageChangeListener(this))
    }

    private fun onNavigationClick(view: View) {
        useToolbar()
    }

    /**
     * Indexes the view model's current list by the pager position, so the file acted on is the
     * visible one. The share name is taken from the last dot onward: "photo.jpg" gives ".jpg", and
     * a name without a dot is used whole.
     */
    private fun onMenuItemSelected(item: MenuItem): Boolean {
        val images = viewModel.images.value
        val file = images[imagePager.currentItem].file
        var name = ""
        name = if (fileName.contains(".")) {
            fileName.substring(fileName.lastIndexOf("."))
        } else {
            fileName
        }
        if (item.itemId == R.id.image_viewer_share) {
            ShareUtils.shareFile(requireContext(), name, null, file)
        } else if (item.itemId == R.id.image_viewer_save) {
            // Above API 22 without the permission, this requests it and marks the wait, and
            // onRequestPermissionsResult does the save. With the permission granted it saves at
            // once. Returning false leaves the event unconsumed.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                waitingForPermission = true
                requestPermissions(
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), 401
                )
            } else if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                ShareUtils.saveFile(requireContext(), null, fileName, file)
            }
        }
        return false
    }

    override fun useToolbar(): Boolean {
        // Popping the activity's back stack closes this viewer; the result is false when the
        // fragment has no activity.
        return activity?.supportFragmentManager?.popBackStackImmediate() ?: false
    }


    /**
     * Writes the fragment's private state directly, which a nested class may do. It must be
     * registered only after viewModel is set.
     */
    class PageChangeListener(private val fragment: ImageViewerFragment) : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageSelected(position: Int) {
            val images = fragment.viewModel.images.value
            // Guards against a position past the end of the list the view model currently holds.
            if (position < images.size) {
                val image = images[position]
                image?.let {
                    fragment.messageId = it.imageid
                    fragment.fileName = it.fileName ?: ""
                    fragment.timestamp = it.time
                    fragment.extension = MimeTypeMap.getFileExtensionFromUrl(fragment.fileName)
                    fragment.currentFile = it.file
                    fragment.toolbar.title = it.displayName
                    fragment.toolbar.subtitle =
                        fragment.formatTimestamp(fragment.timestamp) + ", " + AppUtils.formatTime(fragment.timestamp)
                }
            }
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }
    }

    /**
     * Compares against today's and yesterday's midnight. For example, at 09:00 a message from
     * 23:00 the day before gets the "yesterday" string, and one from two days earlier goes to
     * formatDate. Because the comparison is strict, a timestamp exactly at today's midnight counts
     * as yesterday.
     */
    fun formatTimestamp(timestamp: Long): String? {
        var todayStart: Calendar = Calendar.getInstance()
        todayStart = clearTime(todayStart)

        var yesterdayStart: Calendar = Calendar.getInstance()
        yesterdayStart.add(Calendar.DAY_OF_YEAR, -1)
        yesterdayStart = clearTime(yesterdayStart)
        // Reading resources while detached throws, so runCatching turns that into null. The today
        // and yesterday branches then fall back to the application's resources, and the result is
        // null if neither is available.
        var resources: Resources? = runCatching { this.resources }.getOrNull()
        return when {
            timestamp > todayStart.timeInMillis -> {
                if (resources == null) {
                    resources = MobilistenInitProvider.getApplication()?.resources
                }
                resources?.getString(R.string.today)
            }
            timestamp > yesterdayStart.timeInMillis -> {
                if (resources == null) {
                    resources = MobilistenInitProvider.getApplication()?.resources
                }
                resources?.getString(R.string.yesterday)
            }
            else -> {
                formatDate(timestamp)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_image_viewer, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view model outlives this view, so the collector that feeds its pager stops with it.
        scope.coroutineContext.cancelChildren()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Returns the window to the default cutout mode that setupToolbar and onViewCreated
        // replaced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity?.window?.apply {
                attributes =
                    activity?.window?.attributes.apply { this?.layoutInDisplayCutoutMode = LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (activity != null) {
            // The receiver was created in onViewCreated and registered in onResume, so the
            // non-null assertion holds in this pause.
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(toolbarReceiver!!)
            // While a permission dialog is up, the viewer keeps its full-screen state, because
            // onResume will not run setup again until the dialog returns.
            if (!waitingForPermission) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    activity?.window?.apply {
                        clearFlags(LayoutParams.FLAG_TRANSLUCENT_STATUS)
                        clearFlags(LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                    }
                }
                (activity as? ChatActivity)?.setToolbarVisibility(View.VISIBLE)
                ScreenUtils.setSystemUiVisible(activity, true)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first requested permission and result are checked. The save uses fileName and
        // currentFile, which follow the visible page through onPageSelected or the initial match.
        if (permissions.firstOrNull() == Manifest.permission.WRITE_EXTERNAL_STORAGE && context != null) {
            val grantResult = grantResults.firstOrNull()
            if (grantResult != null && grantResult == PackageManager.PERMISSION_GRANTED) {
                ShareUtils.saveFile(context!!, null, fileName, currentFile)
            } else {
                Toast.makeText(
                    context,
                    resources.getString(R.string.storage_permission_denied),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reset before anything else so the next pause restores the window, whether or not the
        // permission dialog was answered.
        waitingForPermission = false
        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                requireActivity().window.addFlags(LayoutParams.FLAG_TRANSLUCENT_STATUS)
                requireActivity().window.addFlags(LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            }
            (activity as? ChatActivity)?.setToolbarVisibility(View.GONE)
            // The receiver listens only for the action string given in this IntentFilter and is
            // unregistered in onPause.
            LocalBroadcastManager.getInstance(requireActivity())
                .registerReceiver(toolbarReceiver!!, IntentFilter("201"))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model must be set before setupToolbar, posted below, reads it.
        viewModel = ViewModelProvider(requireActivity()).get(ImageViewerViewModel::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity?.window?.apply {
                attributes =
                    getActivity()?.window?.attributes.apply { this?.layoutInDisplayCutoutMode = LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES }
            }
        }
        // Created once per fragment instance and reused when the view is recreated, so
        // registration and unregistration always refer to the same object.
        if (toolbarReceiver == null) toolbarReceiver = createToolbarReceiver()
        imagePager = view.findViewById<ImagePager>(R.id.siq_imagepager)!!
        imagePager.setBackgroundColor(BLACK)
        (activity as? ChatActivity)?.setToolbarVisibility(View.GONE)
        toolbar = view.findViewById<Toolbar>(R.id.siq_chatimagesview_toolbar)!!
        toolbar.apply {
            post {
                setupToolbar()
            }
        }
    }
}
