/*
 * Inflates one dashboard list row and switches it among three presentations: a device row with
 * status text, an animated media row with two image views for cross-fading artwork, and a static
 * media row with a single icon. The activity passed in supplies the inflater, the resources and
 * the display that sizes the images. Each of setDeviceView, setMediaView and
 * setNoAnimationMediaView sets the visibility of the same group of subviews and then resizes
 * images from the current screen size and rotation. The category picks drawables and labels and
 * changes the static row's height for FILE. The fade views, animations, shown media items and
 * animating flag are plain state that callers read and write to drive the cross-fade.
 */
package com.elrador.droid.views.holders;

import android.graphics.Point;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.activities.ZumoDashboardActivity;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.utils.FetchMediaCount;
import com.elrador.droid.views.thumbnails.FlexImageView;

public class ZumoDashboardViewHolder {
    /**
     * Several of these layouts are shown or hidden together by the three view setters;
     * dashboard_item is only resized, never hidden.
     */
    private RelativeLayout mediaLayout, deviceLayout, noAnimLayout, viewSwitch, dashboard_item;

    private ImageView noAnimIcon,videoGarnish, defaultIcon;
    private FlexImageView<ZumoIdentifiable> iconOne;
    private FlexImageView<ZumoIdentifiable> iconTwo;
    /**
     * All three start null and are set only by callers through setCurrentImage and
     * setFadeInOutImage.
     */
    private FlexImageView<ZumoIdentifiable> currentImageView, fadeIn, fadeOut;
    private int currentItemPosition;
    private Animation FadeInAnimation, FadeOutAnimation;
    /**
     * prevArtShown changes only as a side effect of setCurrentMediaItem, so it always trails
     * currentArtShown by one call.
     */
    private Object prevArtShown;
    private Object currentArtShown;
    private boolean isAnimating = false;
    private TextView deviceTitle, deviceStatus, mediaLabel, mediaCount, noAnimCount, noAnimLabel;
    /**
     * MUSIC is the default, so a row whose category is never set shows music drawables and labels.
     */
    private CategoryInfo.Category category = CategoryInfo.Category.MUSIC;
    /**
     * Kept as the activity type, not a plain Context, because setImageDimensions needs its window
     * manager to read the display size.
     */
    private ZumoDashboardActivity mContext;
    private View mConvertView;

    public ZumoDashboardViewHolder(ZumoDashboardActivity context){
        // The row is inflated with no parent, so a view created this way may have no layout
        // params; setImageDimensions checks dashboard_item's params for null before writing to
        // them.
        View  convertView = View.inflate(context, R.layout.dashboard_item, null);
        mContext =  context;
        defaultIcon = (ImageView) convertView.findViewById(R.id.dashboard_icon);
        deviceLayout = (RelativeLayout) convertView.findViewById(R.id.device_layout);
        deviceStatus = (TextView) convertView.findViewById(R.id.category_status);
        deviceTitle = (TextView) convertView.findViewById(R.id.device_title);
        // These are raw casts assigned to generically typed fields, so the element type is not
        // checked when the views are looked up.
        iconOne = (FlexImageView) convertView.findViewById(R.id.dashboard_icon_one);
        iconTwo = (FlexImageView) convertView.findViewById(R.id.dashboard_icon_two);
        mediaCount = (TextView) convertView.findViewById(R.id.media_count);
        mediaLabel = (TextView) convertView.findViewById(R.id.category_item);
        mediaLayout = (RelativeLayout) convertView.findViewById(R.id.layout_animItem);
        noAnimIcon = (ImageView)  convertView.findViewById(R.id.no_anim_category_icon);
        viewSwitch = (RelativeLayout) convertView.findViewById(R.id.layout_viewSwitch);
        noAnimCount = (TextView) convertView.findViewById(R.id.no_anim_media_count);
        noAnimLabel = (TextView) convertView.findViewById(R.id.no_anim_category_item);
        noAnimLayout = (RelativeLayout) convertView.findViewById(R.id.layout_noAnimItem);
        dashboard_item = (RelativeLayout) convertView.findViewById(R.id.dashboard_item);
        videoGarnish = (ImageView) convertView.findViewById(R.id.video_garnish);
        mConvertView = convertView;

    }
    /**
     *Gets the view
     */
    public View getView(){
        return mConvertView;
    }
    /**
     *Enable the view switch layout
     */
    public void showViewSwitch() {
        viewSwitch.setVisibility(View.VISIBLE);
    }
    /**
     *Enable the no animation icon
     */
    public void showNoAnimIcon() {
        noAnimIcon.setVisibility(View.VISIBLE);
    }
    /**
     *Enable the media animation play layout
     */
    public void showMediaLayout() {
        mediaLayout.setVisibility(View.VISIBLE);
    }
    /**
     *Enable the device status layout
     */
    public void showDeviceLayout() {
        deviceLayout.setVisibility(View.VISIBLE);
    }
    /**
     *Enable the dashboard default icon
     */
    public void showDefaultIcon() {
        defaultIcon.setVisibility(View.VISIBLE);
    }
    /**
     *Enable the no animation item layout
     */
    public void showNoAnimLayout() {
        noAnimLayout.setVisibility(View.VISIBLE);
    }
    /**
     *For hiding view switch layout
     */
    public void hideViewSwitch() {
        viewSwitch.setVisibility(View.GONE);
    }
    /**
     *Hide the no animation icon
     */
    public void hideNoAnimIcon() {
        noAnimIcon.setVisibility(View.GONE);
    }
    /**
     *Hide the media layout
     */
    public void hideMediaLayout() {
        mediaLayout.setVisibility(View.GONE);
    }
    /**
     *Hide the device layout
     */
    public void hideDeviceLayout() {
        deviceLayout.setVisibility(View.GONE);
    }
    /**
     *Hide the dashboard default icon
     */
    public void hideDefaultIcon() {
        defaultIcon.setVisibility(View.GONE);
    }
    /**
     *Hide the no animation layout
     */
    public void hideNoAnimLayout() {
        noAnimLayout.setVisibility(View.GONE);
    }
    /**
     * Gets animation icon one
     */
    public FlexImageView<ZumoIdentifiable> getIconOne() {
        return iconOne;
    }
    /**
     * Gets animation icon two
     */
    public FlexImageView<ZumoIdentifiable> getIconTwo() {
        return iconTwo;
    }
    /**
     * Gets media count TextView
     */
    public TextView getMediaCount() {
        return mediaCount;
    }
    /**
     * Sets dashboard category
     */
    public void setCategory(CategoryInfo.Category cat) {
        // Only stores the value; the drawables, labels and FILE height change only when
        // setRandomAnimItem, setNoAnimItem or one of the view setters runs afterwards.
        category = cat;
    }
    /**
     * Gets dashboard category
     */
    public CategoryInfo.Category getCategory() {
        return category;
    }
    /**
     * Sets media current position
     */
    public void setCurrentMediaPosition(int position) {
        currentItemPosition = position;
    }
    /**
     * Gets media current position
     */
    public int getCurrentMediaPosition() {
        return currentItemPosition;
    }
    /**
     * Sets current shown media item
     */
    public void setCurrentMediaItem(Object object) {
        // Shifts the pair: setting A and then B leaves previous as A and current as B; setting the
        // same object twice makes both equal.
        prevArtShown = currentArtShown;
        currentArtShown = object;
    }
    /**
     * Gets current shown media item
     */
    public Object getCurrentMediaItem() {
        return currentArtShown;
    }
    /**
     * Gets one previous shown media item
     */
    public Object getPrevMediaItem() {
        return prevArtShown;
    }
    /**
     * Gets currently shown Image view
     */
    public FlexImageView<ZumoIdentifiable>  getCurrentImage() {
        return currentImageView;
    }
    /**
     * Sets current shown Image view
     */
    public void setCurrentImage(FlexImageView<ZumoIdentifiable> image) {
        currentImageView = image;
    }
    /**
     * Sets Fade in and Fade out images
     */
    public void setFadeInOutImage(FlexImageView<ZumoIdentifiable> fadeInImage, FlexImageView<ZumoIdentifiable> fadeOutImage) {
        // Stored as given, with no check that the two views are iconOne and iconTwo or that they
        // differ.
        fadeIn = fadeInImage;
        fadeOut = fadeOutImage;
    }
    /**
     * Gets Fade in image
     */
    public FlexImageView<ZumoIdentifiable>  getFadeIn() {
        return fadeIn;
    }
    /**
     * Gets Fade out image
     */
    public FlexImageView<ZumoIdentifiable>  getFadeOut() {
        return fadeOut;
    }
    /**
     * Sets fade in and fade out animation
     */
    public void setFadeInOutAnimation(Animation fadeIn, Animation fadeOut) {
        // The animations are only stored here; nothing in this class starts or cancels them.
        FadeInAnimation = fadeIn;
        FadeOutAnimation = fadeOut;
    }
    /**
     * returns fade in animation
     */
    public Animation getFadeInAnim() {
        return FadeInAnimation;
    }
    /**
     * returns fade out animation
     */
    public Animation getFadeOutAnim() {
        return FadeOutAnimation;
    }
    /**
     * Sets dashboard category animation is running
     */
    public void setAnimating(boolean status){
        // Only stored; this class never reads the flag, so callers must keep it in step with their
        // animations.
        isAnimating = status;
    }
    /**
     * Gets dashboard category animation status
     */
    public boolean getAnimating(){
        return isAnimating;
    }
    /**
     * Shows the video icon on dashboard category
     */
    public void showVideoGarnish(){
         // bringToFront moves the garnish to the top of its parent's drawing order so it sits over
         // the artwork; setRandomAnimItem hides it again.
         videoGarnish.setVisibility(View.VISIBLE);
         videoGarnish.bringToFront();
    }
    /**
     * Gets no animation media count
     */
    public TextView getNoAnimCount() {
        return noAnimCount;
    }
    /**
     * Sets device layout on the dashboard ListView
     */
    public void setDeviceView(){
        // Leaves only the device layout and the static icon visible, and sizes the icon and row
        // for the static case.
        hideViewSwitch();
        showDeviceLayout();
        hideMediaLayout();
        hideDefaultIcon();
        showNoAnimIcon();
        hideNoAnimLayout();
        setImageDimensions(false);
    }
    /**
     * Sets animation layout on the dashboard ListView
     */
    public void setMediaView(){
        // Shows the switch, animated media layout and default icon, and makes both animated image
        // views square.
        showViewSwitch();
        hideDeviceLayout();
        showMediaLayout();
        hideNoAnimIcon();
        showDefaultIcon();
        hideNoAnimLayout();
        setImageDimensions(true);
    }
    /**
     * Sets no animation layout on the dashboard ListView
     */
    public void setNoAnimationMediaView() {
        // hideNoAnimIcon is followed by showNoAnimIcon, so the icon ends up visible; with
        // visibility calls the last one wins.
        hideViewSwitch();
        hideDeviceLayout();
        hideMediaLayout();
        hideNoAnimIcon();
        hideDefaultIcon();
        showNoAnimIcon();
        showNoAnimLayout();
        setImageDimensions(false);
    }

    /**
     * Updates the device status text, color and icon; any failure is ignored.
     */
    public void updateViewBasedOnStatus(FetchMediaCount.ServerState status){
        try{
        // When the app is not online the status argument is ignored and the red offline message
        // with the add prompt drawable is shown instead.
        if (ZumoDroid.isOnline())
            {
              // A status outside these four values leaves the text, color and icon as they were.
              // Only OFFLINE gets red text and the add prompt drawable; SYNC, ONLINE and CONN
              // share white text and the sync drawable.
              if(status ==  FetchMediaCount.ServerState.OFFLINE) {
                deviceStatus.setText(R.string.category_status_offline);
                deviceStatus.setTextColor(mContext.getResources().getColor(R.color.text_color_red));
                noAnimIcon.setImageResource(R.drawable.dashboard_background_add_zprompt);
              }
              else if(status ==  FetchMediaCount.ServerState.SYNC){
                 deviceStatus.setText(R.string.category_status_syncing);
                 deviceStatus.setTextColor(mContext.getResources().getColor(R.color.text_color_white));
                 noAnimIcon.setImageResource(R.drawable.dashboard_background_sync);
              }
              else if(status ==  FetchMediaCount.ServerState.ONLINE){
                 deviceStatus.setText(R.string.category_status_online);
                 deviceStatus.setTextColor(mContext.getResources().getColor(R.color.text_color_white));
                 noAnimIcon.setImageResource(R.drawable.dashboard_background_sync);
               }
              else if(status ==  FetchMediaCount.ServerState.CONN) {
                 deviceStatus.setText(R.string.category_status_connecting);
                 deviceStatus.setTextColor(mContext.getResources().getColor(R.color.text_color_white));
                 noAnimIcon.setImageResource(R.drawable.dashboard_background_sync);
              }
         }
         else{
             deviceStatus.setText(R.string.category_status_ups);
             deviceStatus.setTextColor(mContext.getResources().getColor(R.color.text_color_red));
             noAnimIcon.setImageResource(R.drawable.dashboard_background_add_zprompt);
         }
        }catch(Exception e){}
    }
    /**
     * Sets media category animation item details
     */
    public void setRandomAnimItem(){
        // A category other than MUSIC, PHOTO or VIDEO, such as FILE, leaves the backgrounds, label
        // and default icon unchanged, but the garnish is still hidden below.
        if (category == CategoryInfo.Category.MUSIC) {
         iconOne.setBackgroundResource(R.drawable.dashboard_background_default_music);
         iconTwo.setBackgroundResource(R.drawable.dashboard_background_default_music);
         mediaLabel.setText(R.string.category_item_music);
         defaultIcon.setImageResource(R.drawable.dashboard_music);
       }
       else if(category == CategoryInfo.Category.PHOTO) {
         iconOne.setBackgroundResource(R.drawable.dashboard_background_default_photos);
         iconTwo.setBackgroundResource(R.drawable.dashboard_background_default_photos);
         mediaLabel.setText(R.string.category_item_photo);
         defaultIcon.setImageResource(R.drawable.dashboard_photos);
       } else if(category == CategoryInfo.Category.VIDEO) {
         iconOne.setBackgroundResource(R.drawable.dashboard_background_default_videos);
         iconTwo.setBackgroundResource(R.drawable.dashboard_background_default_videos);
         mediaLabel.setText(R.string.category_item_videos);
         defaultIcon.setImageResource(R.drawable.dashboard_video);
       }
       // Sets video garnish Invisible
        videoGarnish.setVisibility(View.GONE);
    }
    /**
     * Sets media category no animation item details
     */
    public void setNoAnimItem(){
      // As in setRandomAnimItem, other categories leave the static icon and label as they were.
      if (category == CategoryInfo.Category.MUSIC) {
        noAnimIcon.setImageResource(R.drawable.dashboard_noanim_music);
        noAnimLabel.setText(R.string.category_item_music);
      }
      else if(category == CategoryInfo.Category.PHOTO) {
        noAnimIcon.setImageResource(R.drawable.dashboard_noanim_photos);
        noAnimLabel.setText(R.string.category_item_photo);
      }
      else if(category == CategoryInfo.Category.VIDEO) {
        noAnimIcon.setImageResource(R.drawable.dashboard_noanim_videos);
        noAnimLabel.setText(R.string.category_item_videos);
      }
    }
    /**
     * Sets device details
     */
    public void setDeviceItem(String device){
       deviceTitle.setText(device);
    }
    /**
     * Sets dashboard listview items dimensions based on the device orientation
     */
    private void setImageDimensions(boolean animRequired){
      // Derives one size from the display: in rotations 0 and 180 it is a third of the shorter
      // side, otherwise a seventh of the longer side, using integer division.
      int screenHeight = 0;
      int screenWidth = 0;
      int height = 0;
        Display display = mContext.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        int orientation = display.getRotation();
        // Example: a 1080 by 1920 display at rotation 0 gives 1080 / 3 = 360; at rotation 90 with
        // 1920 by 1080 it gives 1920 / 7 = 274.
        if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
            if (screenWidth < screenHeight) {
                height = screenWidth / 3;
            }
            else{
                height = screenHeight / 3;
            }
        } else {
            if (screenWidth > screenHeight) {
                height = screenWidth / 7;
            }
            else{
                height = screenHeight / 7;
            }
        }
      // The animated case makes both image views height by height and leaves the row height alone.
      if(animRequired){
        // Layout params are edited in place here rather than replaced with new objects.
        iconOne.getLayoutParams().height = height;
        iconOne.getLayoutParams().width = height;
        iconTwo.getLayoutParams().width = height;
        iconTwo.getLayoutParams().height = height;
      }
      else{
           // Only in rotations 0 and 180 is the static icon resized, to half the size: 360 gives a
           // 180 by 180 icon, and for FILE the row height becomes 180 + 360 / 6 = 240. In
           // rotations 90 and 270 the icon keeps its size and the row takes the full height, such
           // as 274.
           if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
               noAnimIcon.getLayoutParams().height = height/2;
               noAnimIcon.getLayoutParams().width = height/2;
               if(category == CategoryInfo.Category.FILE)
               height = (height/2) +(height/6);
           }
           // Guards against a row view that was inflated without a parent and so may have no
           // layout params to set.
           if(dashboard_item.getLayoutParams() != null) {
                   dashboard_item.getLayoutParams().height = height;
              }
      }
    }

}
