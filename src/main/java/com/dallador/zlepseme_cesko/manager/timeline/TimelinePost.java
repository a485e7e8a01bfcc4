/*
 * Builds one timeline post from a server JSON object, unwrapping the nested "data" envelopes used
 * for images, files, poll, issue id and last comment, and rewriting tagged anchors in the HTML
 * description into internal app: links. As an AdapterList item it inflates a row with the
 * description, publication text and icon, and a tap hands the post to ActivityTimelineDetail.
 * Static helpers format publication times, build colored message-type or status labels and strip
 * HTML, while buttons() derives the action row from the post type and the URLs the server sent.
 * Like, share, subscription and comment values can be changed after parsing, so screens can update
 * the shown state in place.
 */
package com.dallador.zlepseme_cesko.manager.timeline;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dallador.zlepseme_cesko.ActivityHamburgerMenu;
import com.dallador.zlepseme_cesko.ActivityTimelineDetail;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.util.UtilJson;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.adapter.AdapterList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import me.wcy.htmltext.HtmlText;

public class TimelinePost implements AdapterList.Item {

	/**
	 * Prefix of internal links; the constructor builds targets such as "app:timeline/42" from it,
	 * the same form as TIMELINE_POST_LINK followed by an id.
	 */
	public static final String TIMELINE_POST_BASE_LINK = "app:";
	public static final String TIMELINE_POST_LINK = TIMELINE_POST_BASE_LINK + "timeline/";
	public static final String TIMELINE_POST_LINK_NOTIF_SETTINGS = TIMELINE_POST_BASE_LINK + "settings-notifications";
	public static final String TIMELINE_POST_LINK_SUBSCRIPTIONS_CITY_SETTINGS = TIMELINE_POST_BASE_LINK + "settings-subscriptions-edit/";


	/**
	 * Known post types; each constant's name field holds the exact string the server sends in
	 * "type", which differs from the constant name for mrNews ("mr_news").
	 */
	public enum TimelinePostType{
        news("news"),
        archive("archive"),
        system("system"),
        mrNews("mr_news"),
        zmapujto("zmapujto"),
        animal("animal"),
        praise("praise"),
        police("police"),
        lostAndFound("lostAndFound");
        public final String name;
        /**
         * Compares against the wire string; a null otherName gives false, so a post without a type
         * matches no constant.
         */
        public boolean equalsName(String otherName) {
            return name.equals(otherName);
        }
        TimelinePostType(String name) {
            this.name = name;
        }
    }
	
	int id = 0;
	/**
	 * Zero means the post carries no city; hasCityId and therefore isPostMenuPossible depend on
	 * this default.
	 */
	int cityId = 0;
	String title = null;
	String description = null;
	/**
	 * Filled from the "images" envelope or, failing that, from a single "image" object; never null
	 * but may be empty.
	 */
	ArrayList<MRImage> images = new ArrayList<MRImage>();
	String mediaUrl = null;
	String iconPath = null;
	String resolveUrl = null;
	String removeUrl = null; // delete this post
	String respondUrl = null;
	int likesCount = 0;
	int sharedCount = 0;
	boolean resolved = false;
	boolean isLiked = false;
	String type = null;
	Date createdAt = null;
	Date publishAt = null;
	Date updatedAt = null;
	String shareUrl = null;
	String messageType = null;
	String status = null;
	String place = null;
	/**
	 * -1 stays when no coordinate is sent; hasGps accepts only values above zero on both axes.
	 */
	double gpsLat = -1;
	double gpsLong = -1;
	String urlLink = null;
	String urlTitle = null;
	private List<TimelinePostFile> files = new ArrayList<TimelinePostFile>();
	/**
	 * Stays null when the response has no poll.data object.
	 */
	private TimelinePostPoll poll = null;
	Integer issueId = null;
	
	boolean commentsEnabled = false;
	int commentsCount = 0;

	Integer author = null; // cmUserId
	String authorSignature = null;
	String postType = null;

	boolean isSubscribed = false;

	public float cachedImageFixedRatio = 0.0f;

	public boolean moreTextRequired = false;

	/**
	 * Null unless the response carries a non-empty lastComment.data object.
	 */
	TimelinePostComment lastComment;
	  	
	/**
	 * Takes the timestamp from json's "date" key when dateString is null. A trailing ".000000"
	 * fraction is stripped so the text fits the "yyyy-MM-dd HH:mm:ss" pattern; a missing key or
	 * unparseable text prints the stack trace and returns null instead of throwing, and two null
	 * arguments also give null.
	 */
	public static Date parseDate(JSONObject json, String dateString) {
		Date date = null;
			try {
				if (dateString == null && json != null)
					dateString = json.getString("date");
				if (dateString != null) {
					date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).parse(dateString.replace(".000000", ""));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		return date;
	}
	
	/**
	 * Each scalar read passes the field's current initializer value as the fallback argument, so
	 * absent keys keep the defaults declared above. Order matters: description must be set before
	 * the link rewriting reads it, and images must be filled before the single-image fallback
	 * checks their count.
	 */
	public TimelinePost(JSONObject json) {
		int position = 0;
		this.id = UtilJson.getInt(json, "id", this.id);
		this.cityId = UtilJson.getInt(json, "cityId", this.cityId);
		this.title = UtilJson.getString(json, "title", this.title);
		this.description = UtilJson.getString(json, "descriptionHtml", this.description);

        // Images arrive as {"data": [ ... ]}; each element becomes an MRImage, and a JSONException
        // on any element is rethrown unchecked, aborting construction of the whole post.
        JSONObject imagesEnvelop = UtilJson.getJSONObject(json, "images");
		if (imagesEnvelop != null) {
            JSONArray imagesArray = UtilJson.getJSONArray(imagesEnvelop, "data");
            if (imagesArray != null) {
                for (int i = 0; i < imagesArray.length(); i++) {
                    JSONObject imgJson = null;
                    try {
                        imgJson = (JSONObject) imagesArray.get(i);
                        this.images.add(new MRImage(imgJson));
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

		// in some posts, there is image, not images, so -> create array
		if (images.size() == 0) {
			// A missing "image" key hands null to MRImage, whose path then stays null, so nothing
			// is added.
			MRImage img = new MRImage(UtilJson.getJSONObject(json, "image"));
			if (img.getPath() != null) {
                this.images.add(img);
            }
		}

		this.mediaUrl = UtilJson.getString(json, "mediaUrl", this.mediaUrl);
		this.type= UtilJson.getString(json, "type", this.type);
		this.iconPath = UtilJson.getString(json, "iconPath", this.iconPath);
		this.resolveUrl = UtilJson.getString(json, "resolveUrl", this.resolveUrl);
		this.respondUrl = UtilJson.getString(json, "respondUrl", this.respondUrl);
		this.removeUrl = UtilJson.getString(json, "removeUrl", this.removeUrl);
		this.likesCount = UtilJson.getInt(json, "likesCount", this.likesCount);
		this.sharedCount = UtilJson.getInt(json, "sharedCount", this.sharedCount);
		this.resolved = UtilJson.getBoolean(json, "resolved", this.resolved);
		this.isLiked = UtilJson.getBoolean(json, "isLiked", this.isLiked);
		// createdAt and updatedAt come as objects holding a "date" string while publishAt is a
		// plain string, hence the two different parseDate call shapes.
		this.createdAt = parseDate(UtilJson.getJSONObject(json, "createdAt"), null);
		this.publishAt = parseDate(null, UtilJson.getString(json, "publishAt", null));
		this.updatedAt = parseDate(UtilJson.getJSONObject(json, "updatedAt"), null);
		this.shareUrl = UtilJson.getString(json, "shareUrl", this.shareUrl);
		this.messageType = UtilJson.getString(json, "messageType", this.messageType);
		this.status = UtilJson.getString(json, "status", this.status);
		this.place = UtilJson.getString(json, "place", this.place);
		this.gpsLat = UtilJson.getDouble(json, "gpsLatitude", this.gpsLat);
		this.gpsLong = UtilJson.getDouble(json, "gpsLongitude", this.gpsLong);
		this.urlLink = UtilJson.getString(json, "linkUrl", this.urlLink);
		this.urlTitle = UtilJson.getString(json, "linkTitle", this.urlTitle);

		// convert links
		String idStrKey = "data-app-id";
		// Maps the href of each anchor carrying data-app-link to an app: link, then replaces every
		// occurrence of that href text in the description. Example: an anchor with href="H",
		// data-app-link="post" and data-app-id="42" maps H to "app:timeline/42";
		// data-app-link="settings-notifications" without an id maps it to
		// "app:settings-notifications". href must come before data-app-link inside the tag for the
		// pattern to match, while data-app-id may sit anywhere in the tag.
		if (this.description != null) {
			try {
				Map<String, String> map = new HashMap<String, String>();
				Pattern refPattern = Pattern.compile(idStrKey + "=\\\"([^\\\"]*)");
				Pattern linkPattern = Pattern.compile("<a\\s[^>]*href=\\\"([^\\\"]*)\\\"[^>]*data-app-link=\\\"([^\\\"]*)\\\"[^>]*>");
				Matcher m = linkPattern.matcher(this.description);
				while (m.find()) {
					String groupStr = m.group();
					int groupCount = m.groupCount();
					if (groupStr == null || groupCount < 2)
						continue;
					
					String link = null;
					// "post" becomes the timeline route instead of "app:post", so with the id
					// appended below the link takes the TIMELINE_POST_LINK plus id form.
					if ("post".equals(m.group(2)) ) {
						link = TIMELINE_POST_BASE_LINK + "timeline";

					} else {
						link = TIMELINE_POST_BASE_LINK + m.group(2);
					}

					Matcher n = refPattern.matcher(groupStr);
					if (n.find() && n.groupCount() >= 1) {
						// ID found
						String idSrt = n.group(1);
						link += "/" + idSrt;
					}

					// Keyed by href, so repeated anchors sharing an href keep only the last mapped
					// link.
					map.put(m.group(1), link);
				}
				
				// Replacement runs after all matching so the matcher never scans a string being
				// changed; String.replace swaps every literal occurrence, including any outside
				// the anchor tag.
				for (String item : map.keySet()) {
					description = description.replace(item, map.get(item));
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
			
		  // Files normally arrive as {"data": [ ... ]}. If that read throws, for example because
		  // "data" is a single object or "files" is absent, the catch retries reading "data" as
		  // one object, and if that fails too nothing more is added; files parsed before an
		  // exception remain in the list.
		  try{
			  JSONArray filesJSON = json.getJSONObject("files").getJSONArray("data");
			  for (; position < filesJSON.length(); position++) {
				  TimelinePostFile file = new TimelinePostFile(filesJSON.getJSONObject(position));
				  this.files.add(file);
			  }
		    }catch(JSONException e){
		      e.printStackTrace();

			  try{
				  JSONObject filesJSONObject = json.getJSONObject("files").getJSONObject("data");
				  TimelinePostFile file = new TimelinePostFile(filesJSONObject);
				  this.files.add(file);
			  }catch(JSONException e1){
				  e1.printStackTrace();
			  }
		  }

		// Poll, issue id and last comment are each wrapped in a "data" object; a missing outer or
		// inner level leaves the field null.
		JSONObject pollJSONObject = UtilJson.getJSONObject(json, "poll");
		if (pollJSONObject != null) {
			pollJSONObject = UtilJson.getJSONObject(pollJSONObject, "data");
		}
		if (pollJSONObject != null) {
			this.poll = new TimelinePostPoll(pollJSONObject);
		}

		// The issue id sits two levels deep, at data.data.issue_id.
		JSONObject dataJSONObject = UtilJson.getJSONObject(json, "data");
		if (dataJSONObject != null) {
			dataJSONObject = UtilJson.getJSONObject(dataJSONObject, "data");
		}
		if (dataJSONObject != null) {
			this.issueId = UtilJson.getInteger(dataJSONObject, "issue_id", null);
		}

		this.commentsEnabled = UtilJson.getBoolean(json, "commentsEnabled", this.commentsEnabled);
		this.commentsCount = UtilJson.getInt(json, "commentsCount", this.commentsCount);

		JSONObject lastCommentData = UtilJson.getJSONObject(json, "lastComment");
		if (lastCommentData != null) {
			lastCommentData = UtilJson.getJSONObject(lastCommentData, "data");
			// An empty "data" object counts as no last comment.
			if (lastCommentData != null && lastCommentData.length() > 0) {
				lastComment = new TimelinePostComment(lastCommentData);
			}
		}

		this.author = UtilJson.getInteger(json, "cmUserId", author);
		this.authorSignature = UtilJson.getString(json, "authorSignature", this.authorSignature);
		this.postType = UtilJson.getString(json, "postType", this.postType);
		this.isSubscribed = UtilJson.getBoolean(json, "isSubscribed", this.isSubscribed);
	}
        
    /**
     * Fills an inflated detail_item row and ignores a null view. The icon is loaded only for a
     * non-empty iconPath, bypassing Glide's memory cache and keeping the source image in the disk
     * cache.
     */
    protected void setView(View view) {
        if (view != null) {
            HtmlText.from(getDescription()).into((TextView) view.findViewById(R.id.itemTextTitle));
            ((TextView) view.findViewById(R.id.itemTextDate)).setText(publishedString(ApplicationMobileRadio.appContext));

            if(getIconPath() != null && !getIconPath().isEmpty()){
                ImageView imageView = (ImageView) view.findViewById(R.id.itemImg);
                Glide
                        .with(ApplicationMobileRadio.appContext)
                        .load(getIconPath())
                        .centerCrop()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(imageView);
            }

	        // Captured for the anonymous listener, where this would refer to the listener itself.
	        final TimelinePost self = this;
	        view.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
			        ActivityTimelineDetail.showTimeline(self);
		        }
	        });
        }
    }
    
    /**
     * Ignores convertView and inflates a fresh row on each call; the parent is passed only for
     * layout parameters, not attached to.
     */
    @Override
	public View getView(int position, View convertView, ViewGroup linearLayout) {
		LinearLayout view = (LinearLayout) LayoutInflater
				.from(linearLayout.getContext()).inflate(
						R.layout.detail_item, linearLayout, false);

		setView(view);
		return view;
	}
    
    public boolean hasCityId() {
        return this.cityId != 0;
    }
    
    public Integer getIssueId() { return issueId; }
    public TimelinePostComment getLastComment() { return lastComment; }
    public Integer getAuthor() { return author; }
    
	public int getId() {
		return this.id;
	}

	public int getCityId() {
		return cityId;
	}

	public String getTitle() {
		return title;
	}

	public ArrayList<MRImage> getImages() {
		return this.images;
	}
	
	public String getMediaUrl() {
		return mediaUrl;
	}
	
	public String getIconPath() {
		return this.iconPath;
	}
	
	public String getResolveUrl() {
		return resolveUrl;
	}
	
	public String getRemoveUrl() {
		return removeUrl;
	}

	public String getRespondUrl() {
		return respondUrl;
	}
	
	/**
	 * These checks rest only on whether the server sent the matching URL.
	 */
	public boolean isRespondPossible() {
		return getRespondUrl() != null;
	}
	
	public boolean isResolvePossible() {
		return getResolveUrl() != null;
	}
	
	public boolean isDeletePossible() {
		return getRemoveUrl() != null;
	}
	
	public boolean isPostMenuPossible() {
		return hasCityId();
	}
	
	public int getLikesCount() {
		return this.likesCount;
	}
	
	public int getSharedCount() {
		return this.sharedCount;
	}
	
	public boolean isResolved() {
		return resolved;
	}
	
	public boolean isLiked() {
		return this.isLiked;
	}
	
	public String getType() {
		return type;
	}
	
	public Date getCreatedAt() {
		return createdAt;
	}
	
	public Date getPublishAt() {
		return this.publishAt;
	}
	
	public Date getUpdatedAt() {
		return updatedAt;
	}

	public String getMessageType() {
		return messageType;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * User posts with a known author and signature are prefixed by the signature and drop the
	 * clock time unless the post is from today or yesterday. publishAt is preferred, with
	 * createdAt used when it is missing.
	 */
	public String publishedString(Context context) {
		if ("userPost".equals(postType) && author != null && authorSignature != null)
			return authorSignature + " " + publishedString(context, getPublishAt() != null ? getPublishAt() : getCreatedAt(), true);

		return publishedString(context, getPublishAt() != null ? getPublishAt() : getCreatedAt());
	}
	/**
	 * Keeps the clock time after the date in the non-recent output.
	 */
	public static String publishedString(Context context, Date date) {
		return publishedString(context, date, false);
	}
	/**
	 * When isToday or isYesterday holds and context is non-null, a localized format showing only
	 * the time is used. A null context always gives the plain date form. A null date gives an
	 * empty string.
	 */
	public static String publishedString(Context context, Date date, boolean ignoreTime) {
		if (date != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			
			boolean isToday = DateUtils.isToday(date.getTime());
			// Adding exactly 24 hours moves a date from yesterday into today, so DateUtils.isToday
			// on the shifted time detects yesterday; a post at 22:30 yesterday shifts to 22:30
			// today.
			boolean isYesterday = DateUtils.isToday(date.getTime() + (60 * 60 * 24 * 1000));
			
			if ((isToday || isYesterday) && context != null) {
				// The chosen format string receives the HH:mm time through String.format, and a
				// trailing space is appended to it.
				String formatString = isToday ? LocaleHelper.getString(R.string.published_today_format) : LocaleHelper.getString(R.string.published_tomorrow_format);
				return String.format(formatString + " ", getTimeString(cal));
			} else {
				if (ignoreTime)
					return getDateString(cal);
				else
					return getDateString(cal) + " " + getTimeString(cal);
			}			
		} else {
			return "";
		}
	}

	/**
	 * Calendar.MONTH is zero-based, hence the +1; day and month are not zero-padded, unlike
	 * getTimeString.
	 */
	public static String getDateString(Calendar cal) {
		return cal.get(Calendar.DAY_OF_MONTH) + "." + (cal.get(Calendar.MONTH) + 1) + "." + cal.get(Calendar.YEAR);
	}

	/**
	 * Always two digits each, so hour 9 and minute 5 give "09:05".
	 */
	public static String getTimeString(Calendar cal) {
		return String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
	}

	/**
	 * Produces a label for messageType when it is one of six known keys; otherwise, or when
	 * messageType is null, falls back to a label for status among five known keys, and returns
	 * null if neither is known. context is not read; strings come from LocaleHelper.
	 */
	public static SpannableString messageTypeString(Context context, String messageType, String status, Typeface typeface, int textColor) {
				
		if (messageType != null) {
			Map<String, String> messageTypes = new HashMap<String, String>();
			messageTypes.put("mail", LocaleHelper.getString(R.string.message_type_mail));
			messageTypes.put("sms", LocaleHelper.getString(R.string.message_type_sms));
			messageTypes.put("voice", LocaleHelper.getString(R.string.message_type_voice));
			messageTypes.put("push", LocaleHelper.getString(R.string.message_type_push));
			messageTypes.put("rss", LocaleHelper.getString(R.string.message_type_rss));
			messageTypes.put("smart", LocaleHelper.getString(R.string.message_type_smart));
			String messageTypeTranslated = messageTypes.get(messageType);
			
			if (messageTypeTranslated == null) {
				// no message type found
			} else {
				Map<String, Integer> messageTypeColor = new HashMap<String, Integer>();
				messageTypeColor.put("mail", Color.parseColor("#e88124"));
				messageTypeColor.put("sms", Color.parseColor("#1e8f59"));
				messageTypeColor.put("voice", Color.parseColor("#1286ad"));
				messageTypeColor.put("push", Color.parseColor("#ee2c47"));
				messageTypeColor.put("rss", Color.parseColor("#666666"));
				messageTypeColor.put("smart", Color.parseColor("#888888"));
				// Both spans below use this one color from the rss entry, so the whole label,
				// translated part included, shares it.
				int color = messageTypeColor.get("rss");
				
				String finalString = LocaleHelper.getString(R.string.message_type) + " " + messageTypeTranslated;
				SpannableString spanString = new SpannableString(finalString);
				if (typeface != null)
					spanString.setSpan(typeface, 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				spanString.setSpan(new ForegroundColorSpan(color), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// indexOf finds the first occurrence, so if the translated word also appears in
				// the prefix label the inner span lands there.
				int indexOfTranslated = spanString.toString().indexOf(messageTypeTranslated);
				spanString.setSpan(new ForegroundColorSpan(color), indexOfTranslated, indexOfTranslated + messageTypeTranslated.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				return spanString;
			}

		}
		
		if (status != null) {
			Map<String, String> statuses = new HashMap<String, String>();
			statuses.put("announced", LocaleHelper.getString(R.string.post_status_announced));
			statuses.put("process", LocaleHelper.getString(R.string.post_status_process));
			statuses.put("open", LocaleHelper.getString(R.string.post_status_open));
			statuses.put("solved", LocaleHelper.getString(R.string.post_status_solved));
			statuses.put("other", LocaleHelper.getString(R.string.post_status_other));
			String statusTranslated = statuses.get(status);

			if (statusTranslated == null) {
				// no status found
			} else {
				Map<String, Integer> statusColor = new HashMap<String, Integer>();
				statusColor.put("announced", Color.parseColor("#888888"));
				statusColor.put("process", Color.parseColor("#888888"));
				statusColor.put("open", Color.parseColor("#888888"));
				statusColor.put("solved", Color.parseColor("#28CE82"));
				statusColor.put("other", Color.parseColor("#888888"));
				// The base text gets textColor and only the translated status gets the per-status
				// color; "solved" is the one status whose color differs from the other four.
				int color = statusColor.get(status) != null ?  statusColor.get(status) : textColor;

				String finalString = LocaleHelper.getString(R.string.post_status) + " " + statusTranslated;
				SpannableString spanString = new SpannableString(finalString);
				if (typeface != null)
					spanString.setSpan(typeface,0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				spanString.setSpan(new ForegroundColorSpan(textColor), 0,  spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				int indexOfTranslated = spanString.toString().indexOf(statusTranslated);
				spanString.setSpan(new ForegroundColorSpan(color), indexOfTranslated, indexOfTranslated +statusTranslated.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				return spanString;
			}

		}

		return null;
	}
	
	/**
	 * Defaults to the list screen without comments requested, so this overload never adds the
	 * comment button.
	 */
	public ArrayList<ArrayList<String>> buttons(Context context) {
		  return buttons(context, false, true);
	}
	public ArrayList<ArrayList<String>> buttons(Context context, boolean isDetailActivity) {
		  return buttons(context, isDetailActivity, true);
	}
	public ArrayList<ArrayList<String>> buttons(Context context, boolean isDetailActivity, boolean isListActivity) {
		  return buttons(context, isDetailActivity, isListActivity, false);
	}
	/**
	 * Returns rows of [label, action key, type]. At most one primary action comes from the type,
	 * then comment and share are appended in that order when their flags allow. Example: type
	 * "lostAndFound" without respondUrl and default flags gives only the share row; with
	 * respondUrl it gives contact, then share.
	 */
	public ArrayList<ArrayList<String>> buttons(Context context, boolean isDetailActivity, boolean isListActivity, boolean commentsFirst) {
		ArrayList<ArrayList<String>> items = new ArrayList<ArrayList<String>>();
		  
		// All six listed types offer like; a null or unknown type gets no primary button.
		if (TimelinePostType.news.equalsName(type)||
                TimelinePostType.archive.equalsName(type)||
                TimelinePostType.system.equalsName(type) ||
				TimelinePostType.praise.equalsName(type) ||
				TimelinePostType.zmapujto.equalsName(type) ||
				TimelinePostType.mrNews.equalsName(type)
		) {
			// NEWS - LIKE
			items.add(new ArrayList<String>(Arrays.asList(LocaleHelper.getString(R.string.post_button_like), "like", type)));

		} else if (TimelinePostType.animal.equalsName(type) || (TimelinePostType.lostAndFound.equalsName(type) && isRespondPossible())) {
			// ANIMAL / LOST AND FOUND - CONTACT
			items.add(new ArrayList<String>(Arrays.asList(LocaleHelper.getString(R.string.post_button_contact), "contact_author", type)));

		} else if (TimelinePostType.police.equalsName(type) && isRespondPossible()) {
			// POLICE - CONTACT
			items.add(new ArrayList<String>(Arrays.asList(LocaleHelper.getString(R.string.post_button_contact_police), "contact_police", type)));
		}

		// COMMENT
		if (commentsFirst && commentsEnabled && ActivityHamburgerMenu.checkUserActionPossible(context, false)) {
			items.add(new ArrayList<String>(Arrays.asList(LocaleHelper.getString(R.string.post_button_comment), "comment", type)));
		}

		// SHARE
		if (isListActivity) {
			items.add(new ArrayList<String>(Arrays.asList(LocaleHelper.getString(R.string.post_button_share), "share", type)));
		}

		return items;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String plainDescription() {
		return plainText(description);
	}
	
	/**
	 * Strips tags only; entities such as &amp; are left as they are.
	 */
	public static String plainText(String html) {
		if (html != null) {
			// Each run from < to the next > is removed, so "<p>Hi <b>all</b></p>" becomes "Hi
			// all"; a lone < with no closing > stays.
			return html.replaceAll("<[^>]+>", "");
		}
		return null;
	}
	
	public String getUrlLink() {
		return urlLink;
	}
	
	public String getUrlTitle() {
		return urlTitle;
	}
	
	public String getPlace() {
		return place;
	}
	
	/**
	 * Both coordinates must be strictly positive; the -1 defaults and any zero or negative value
	 * count as no GPS.
	 */
	public boolean hasGps() {
		return getGpsLat() > 0 && getGpsLong() > 0;
	}
	
	public double getGpsLat() {
		return gpsLat;
	}
	
	public double getGpsLong() {
		return gpsLong;
	}

	public List<TimelinePostFile> getFiles() {
		return files;
	}

	/**
	 * Changes only this object's counter; nothing is sent to the server from here.
	 */
	public void incrementCommentsCount() {
		commentsCount++;
	}

	public boolean isCommentsEnabled() {
		return commentsEnabled;
	}

	public int getCommentsCount() {
		return commentsCount;
	}

	/**
	 * This and the setters below change only the values held in this object.
	 */
	public void setLiked(boolean liked)
	{
		this.isLiked = liked;
	}

	public void setLikesCount(int likesCount)
	{
		this.likesCount = likesCount;
	}

	public void setSharedCount(int sharedCount)
	{
		this.sharedCount = sharedCount;
	}

	public String getShareUrl()
	{
		return shareUrl;
	}

	public TimelinePostPoll getPoll()
	{
		return this.poll;
	}

	public boolean isSubscribed() {
		return isSubscribed;
	}

	public void setSubscribed(boolean subscribed) {
		isSubscribed = subscribed;
	}
}
