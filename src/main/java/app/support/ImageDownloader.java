/*
 * Downloads an image over HTTP on its own thread into an attachment file, reporting percentage
 * progress and final image info through MessageFactory under the image type and id. run first sets
 * an empty MessageInfo, then streams the body through saveToFile and copyStream; a non-200 status
 * or any failure sets the info to null. On every exit, progress is cleared and the id is removed
 * from ImageDownloadRegistry, so a later startDownload can try again.
 */
package app.support;

import android.util.Log;

import app.chat.MessageFactory;
import app.config.ChatConfig;
import app.model.ChatMessage;
import app.res.R;
import com.zoho.livechat.android.listeners.OperatorImageListener;
import com.zoho.livechat.android.provider.MobilistenInitProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader extends Thread {

    private String url = null;
    private String filePath = null;

    /**
     * Expected byte count; zero turns off progress reports, the completion info and the
     * cancellation check. Being a double, it makes the percentage division fractional.
     */
    private double totalLength;

    private String imageType = null;
    private String imageId = null;

    private OperatorImageListener listener = null;
    private Boolean useDefaultIcon = false;

    public ImageDownloader(String imageType, String imageId, String url, String filePath, long totalLength) {
        this.url = url;
        this.filePath = filePath;
        this.totalLength = totalLength;
        this.imageType = imageType;
        this.imageId = imageId;
    }

    private void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        int totalRead = 0;
        int lastProgress = -1;
        boolean complete = false;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            if (totalLength != 0) {
                totalRead += n;
                // With 4096 of 8192 bytes read, 4096 / 8192.0 is 0.5, times 100 gives progress 50.
                int progress = (int) ((totalRead / totalLength) * 100);
                // An update is sent only when the whole percent changes, so several reads inside
                // one percent produce a single update.
                if (imageType != null && !imageId.isEmpty() && lastProgress != progress) {
                    MessageFactory.setImageProgress(imageType, imageId, progress);
                    lastProgress = progress;
                }
                // When the count reaches the expected length, the written file's image info is
                // read and stored for this image.
                if(progress == 100){
                    complete = true;
                    ChatMessage.MessageInfo info = MessageFactory.getImageInfo(filePath);
                    if (info != null) {
                        MessageFactory.setImageInfo(imageType, imageId, info);
                    }
                }
                // Once the count has reached or passed the expected length the registry check is
                // skipped, so the last reads cannot be aborted; the inner test then clears the
                // completion flag for the next read.
                if (totalRead > totalLength || complete) {
                    if (totalRead >= (totalLength * progress) / 100) {
                        complete = false;
                    } 
                } else if(ImageDownloadRegistry.getInstance().isNotPending(imageId)) {
                    // the download is no longer registered, so stop reading
                    throw new IOException();
                }
            }
        }
        out.flush();
    }

    /**
     * An existing file at the path is deleted and recreated so the download starts from an empty
     * file. On any failure the partial file is deleted and the error is rethrown wrapped, which
     * run turns into null image info.
     */
    private void saveToFile(InputStream input) throws Exception {
        File file = null;
        FileOutputStream outputStream = null;
        try {
            file = AttachmentHelper.INSTANCE.getAttachmentFile(filePath);

            if (!file.exists()) {
                file.createNewFile();
            } else {
                file.delete();
                file.createNewFile();
            }

            outputStream = new FileOutputStream(file);
            copyStream(input, outputStream);
        } catch (Exception e) {
            if (file != null) {
                file.delete();
            }
            throw new Exception(e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    Log.e(ChatConfig.getLogTag(), e.getMessage());
                }
            }
        }
    }

    public void run() {
        InputStream input = null;
        try {
            // The empty info is set before any network work, so the image has non-null info while
            // it downloads.
            MessageFactory.setImageInfo(imageType, imageId, new ChatMessage.MessageInfo());
            URL urlDownload = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlDownload.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            int status = conn.getResponseCode();
            // On a non-200 status the listener, if set, is still given a result, either the
            // default operator drawable or null, and is then cleared so it cannot fire twice.
            if (status != HttpURLConnection.HTTP_OK) {
                MessageFactory.setImageInfo(imageType, imageId, null);
                if (listener != null) {
                    if (useDefaultIcon) {
                        listener.onSuccess(MobilistenInitProvider.getApplication().getResources().getDrawable(R.drawable.defaultOperatorImage));
                    } else {
                        listener.onSuccess(null);
                    }
                    listener = null;
                }
            } else {
                input = conn.getInputStream();
                try {
                    saveToFile(input);
                } catch (Exception e) {
                    MessageFactory.setImageInfo(imageType, imageId, null);
                }
            }
        } catch (Exception e) {
            MessageFactory.setImageInfo(imageType, imageId, null);
        } finally {
            // These steps run on every exit path, including early failure, so progress never stays
            // set and the id is always released for a retry.
            MessageFactory.setImageProgress(imageType, imageId, null);
            ImageDownloadRegistry.getInstance().removePending(imageId);
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    ChatUtils.logException(e);
                }
            }
        }
    }
}
