/*
 * Builds each image viewer page on demand as a full-size ImageView decoded from the image's file,
 * and removes it when the pager lets it go. The page view itself is the key returned by
 * instantiateItem, and isViewFromObject compares it by identity. A tap goes out on the process's
 * LocalBroadcastManager rather than through a callback.
 */
package adapters

import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.PagerAdapter
import app.chat.ChatImage

/** One page per chat image; a tap on a page sends the broadcast "201" that toggles the viewer's toolbar. */
class ImagePagerAdapter(private val activity: FragmentActivity, private var images: List<ChatImage>) : PagerAdapter() {

    /**
     * Only swaps the list. The pager sees the new list once it is notified, and getItemPosition
     * then makes it rebuild every page.
     */
    fun setImages(images: List<ChatImage>) {
        this.images = images
    }

    override fun getCount(): Int = images.size

    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(activity)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        // A null file leaves the page empty, and so does a file that cannot be decoded, since
        // decodeFile then gives a null bitmap. Decoding runs on the calling thread when the page
        // is made.
        images[position].file?.let { imageView.setImageBitmap(BitmapFactory.decodeFile(it.absolutePath)) }
        imageView.setOnClickListener {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("201"))
        }
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    // Pages are rebuilt when the list changes.
    override fun getItemPosition(item: Any): Int = POSITION_NONE
}
