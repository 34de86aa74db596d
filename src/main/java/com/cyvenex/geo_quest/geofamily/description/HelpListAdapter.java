/*
 * Binds a list of help entries to expandable RecyclerView rows, each with a title, an optional
 * picture, up to three subject and description pairs, a table of icon rows and a strip of buttons.
 * Each row holder looks up its view slots once, and how many icon rows and buttons it wires up
 * depends on the children found in the inflated layout. onBindViewHolder then fills each slot from
 * the item's text, image and button lists, or hides it. Expand and collapse taps flip the row's
 * visibility and report the new state to a HelpActionListener, and button taps are forwarded with
 * the row position and button text. The adapter reads each item's collapsed flag but never writes
 * it.
 */
package com.cyvenex.geo_quest.geofamily.description;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;

import com.cyvenex.geo_quest.geofamily.R;

import java.util.ArrayList;

/**
 * Keeps the caller's list reference without copying it, so binding and getItemCount read whatever
 * that list holds at the time.
 */
public class HelpListAdapter extends RecyclerView.Adapter<HelpListAdapter.HelpRowHolder> {
	/**
	 * Used to check for a missing context before toggling, to look up strings for title
	 * comparison, and to decode and size icon bitmaps.
	 */
	private Context context;
	private ArrayList<HelpItem> helpItems;
	/**
	 * Receives collapse changes and button taps, each with the adapter position captured when the
	 * row was bound.
	 */
	private HelpActionListener listener;
	
	HelpListAdapter(Context context, ArrayList<HelpItem> helpItems, HelpActionListener listener) {
		this.context = context;
		this.helpItems = helpItems;
		this.listener = listener;
	}
	
	
	/**
	 * Caches every view of one row so binding never searches the view tree again; the subject,
	 * icon and button arrays are parallel by index.
	 */
	public static final class HelpRowHolder extends RecyclerView.ViewHolder {
		
		private final View rootView;
		
		private TextView titleView;
		private ImageButton expandButton;
		private View expandableArea;
		
		private ImageView pictureView;
		private TextView[] subjectViews;
		private TextView[] descriptionViews;
		private TableLayout iconTable;
		/**
		 * Taken from the icon table's child count; it bounds the icon loop during binding.
		 */
		private int iconRowCount;
		private TableRow[] iconRows;
		private ImageView[] iconViews;
		private TextView[] iconDescriptionViews;
		private LinearLayout buttonsLayout;
		private Button[] buttonViews;
		/**
		 * Fixed at three, matching the three subject and description id pairs looked up below.
		 */
		private int subjectCount;
		private int buttonCount;
		
		HelpRowHolder(View rootView) {
			super(rootView);
			this.rootView = rootView;
			
			titleView = rootView.findViewById(R.id.TV_TITLE_NAME);
			expandButton = rootView.findViewById(R.id.IB_EXPAND_ICON);
			expandableArea = rootView.findViewById(R.id.LL_EXPANDABLE_MAIN_AREA);
			
			pictureView = rootView.findViewById(R.id.IV_PICTURE);
			iconTable = rootView.findViewById(R.id.TL_ICON_DESCRIPTION_TABLE); // icon description table
			buttonsLayout = rootView.findViewById(R.id.LL_BUTTONS_PART); // buttons layout
			
			// Each index is mapped to its numbered view ids through a switch because the ids are
			// separate constants.
			subjectCount = 3;
			subjectViews = new TextView[subjectCount];
			descriptionViews = new TextView[subjectCount];
			for (int i = 0; i < subjectCount; i++) {
				switch (i) {
					case 0:
						subjectViews[i] = rootView.findViewById(R.id.TV_SUBJECT_0);
						descriptionViews[i] = rootView.findViewById(R.id.TV_DESCRIPTION_0);
						break;
					case 1:
						subjectViews[i] = rootView.findViewById(R.id.TV_SUBJECT_1);
						descriptionViews[i] = rootView.findViewById(R.id.TV_DESCRIPTION_1);
						break;
					case 2:
						subjectViews[i] = rootView.findViewById(R.id.TV_SUBJECT_2);
						descriptionViews[i] = rootView.findViewById(R.id.TV_DESCRIPTION_2);
						break;
				}
			}
			
			// The table's child count decides how many rows are wired; the switch only has ids for
			// indexes 0 to 23.
			iconRowCount = iconTable.getChildCount(); // number of rows in the icon table
			iconRows = new TableRow[iconRowCount];
			iconViews = new ImageView[iconRowCount];
			iconDescriptionViews = new TextView[iconRowCount];
			for (int i = 0; i < iconRowCount; i++) {
				switch (i) {
					case 0:
						iconRows[i] = rootView.findViewById(R.id.TB_ROW_0);
						iconViews[i] = rootView.findViewById(R.id.IMAGE_ICON_0);
						iconDescriptionViews[i] = rootView.findViewById(R.id.TV_IMAGE_DESCRIPTION_0);
						break;
					case 1:
						iconRows[i] = rootView.findViewById(R.id.TB_ROW_1);
						iconViews[i] = rootView.findViewById(R.id.IMAGE_ICON_1);
						iconDescriptionViews[i] = rootView.findViewById(R.id.TV_IMAGE_DESCRIPTION_1);
						break;
					case 2:
						iconRows[i] = rootView.findViewById(R.id.TB_ROW_2);
						iconViews[i] = rootView.findViewById(R.id.IMAGE_ICON_2);
						iconDescriptionViews[i] = rootView.findViewById(R.id.TV_IMAGE_DESCRIPTION_2);
						break;
					case 3:
						iconRows[i] = rootView.findViewById(R.id.TB_ROW_3);
						iconViews[i] = rootView.findViewById(R.id.IMAGE_ICON_3);
						iconDescriptionViews[i] = rootView.findViewById(R.id.TV_IMAGE_DESCRIPTION_3);
						break;
					case 4:
						iconRows[i] = rootView.findViewById(R.id.TB_ROW_4);
						iconViews[i] = rootView.findViewById(R.id.IMAGE_ICON_4);
						iconDescriptionViews[i] = rootView.findViewById(R.id.TV_IMAGE_DESCRIPTION_4);
						break;
					case 5:
						iconRows[i] = rootView.findViewById(R.id.TB_ROW_5);
						iconViews[i] = rootView.findViewById(R.id.IMAGE_ICON_5);
						iconDescriptionViews[i] = rootView.findViewById(R.id.TV_IMAGE_DESCRIPTION_5);
						break;
					case 6:
						iconRows[i] = rootView.findViewById(R.id.TB_ROW_6);
						iconViews[i] = rootView.findViewById(R.id.IMAGE_ICON_6);
						iconDescriptionViews[i] = rootView.findViewById(R.id.TV_IMAGE_DESCRIPTION_6);
						break;
					case 7:
						iconRows[i] = rootView.findViewById(R.id.TB_ROW_7);
						iconViews[i] = rootView.findViewById(R.id.IMAGE_ICON_7);
						iconDescriptionViews[i] = rootView.findViewById(R.id.TV_IMAGE_DESCRIPTION_7);
						break;
					case 8:
						iconRows[i] = rootView.findViewById(R.id.TB_ROW_8);
						iconViews[i] = rootView.findViewById(R.id.IMAGE_ICON_8);
						iconDescriptionViews[i] = rootView.findViewById(R.id.TV_IMAGE_DESCRIPTION_8);
						break;
					case 9:
						iconRows[i] = rootView.findViewById(R.id.TB_ROW_9);
						iconViews[i] = rootView.findViewById(R.id.IMAGE_ICON_9);
						iconDescriptionViews[i] = rootView.findViewById(R.id.TV_IMAGE_DESCRIPTION_9);
						break;
					case 10:
						iconRows[i] = rootView.findViewById(R.id.TB_ROW_10);
						iconViews[i] = rootView.findViewById(R.id.IMAGE_ICON_10);
						iconDescriptionViews[i] = rootView.findViewById(R.id.TV_IMAGE_DESCRIPTION_10);
						break;
					case 11:
						iconRows[i] = rootView.findViewById(R.id.TB_ROW_11);
						iconViews[i] = rootView.findViewById(R.id.IMAGE_ICON_11);
						iconDescriptionViews[i] = rootView.findViewById(R.id.TV_IMAGE_DESCRIPTION_11);
						break;
					case 12:
						iconRows[i] = rootView.findViewById(R.id.TB_ROW_12);
						iconViews[i] = rootView.findViewById(R.id.IMAGE_ICON_12);
						iconDescriptionViews[i] = rootView.findViewById(R.id.TV_IMAGE_DESCRIPTION_12);
						break;
					case 13:
						iconRows[i] = rootView.findViewById(R.id.TB_ROW_13);
						iconViews[i] = rootView.findViewById(R.id.IMAGE_ICON_13);
						iconDescriptionViews[i] = rootView.findViewById(R.id.TV_IMAGE_DESCRIPTION_13);
						break;
					case 14:
						iconRows[i] = rootView.findViewById(R.id.TB_ROW_14);
						iconViews[i] = rootView.findViewById(R.id.IMAGE_ICON_14);
						iconDescriptionViews[i] = rootView.findViewById(R.id.TV_IMAGE_DESCRIPTION_14);
						break;
					case 15:
						iconRows[i] = rootView.findViewById(R.id.TB_ROW_15);
						iconViews[i] = rootView.findViewById(R.id.IMAGE_ICON_15);
						iconDescriptionViews[i] = rootView.findViewById(R.id.TV_IMAGE_DESCRIPTION_15);
						break;
					case 16:
						iconRows[i] = rootView.findViewById(R.id.TB_ROW_16);
						iconViews[i] = rootView.findViewById(R.id.IMAGE_ICON_16);
						iconDescriptionViews[i] = rootView.findViewById(R.id.TV_IMAGE_DESCRIPTION_16);
						break;
					case 17:
						iconRows[i] = rootView.findViewById(R.id.TB_ROW_17);
						iconViews[i] = rootView.findViewById(R.id.IMAGE_ICON_17);
						iconDescriptionViews[i] = rootView.findViewById(R.id.TV_IMAGE_DESCRIPTION_17);
						break;
					case 18:
						iconRows[i] = rootView.findViewById(R.id.TB_ROW_18);
						iconViews[i] = rootView.findViewById(R.id.IMAGE_ICON_18);
						iconDescriptionViews[i] = rootView.findViewById(R.id.TV_IMAGE_DESCRIPTION_18);
						break;
					case 19:
						iconRows[i] = rootView.findViewById(R.id.TB_ROW_19);
						iconViews[i] = rootView.findViewById(R.id.IMAGE_ICON_19);
						iconDescriptionViews[i] = rootView.findViewById(R.id.TV_IMAGE_DESCRIPTION_19);
						break;
					case 20:
						iconRows[i] = rootView.findViewById(R.id.TB_ROW_20);
						iconViews[i] = rootView.findViewById(R.id.IMAGE_ICON_20);
						iconDescriptionViews[i] = rootView.findViewById(R.id.TV_IMAGE_DESCRIPTION_20);
						break;
					case 21:
						iconRows[i] = rootView.findViewById(R.id.TB_ROW_21);
						iconViews[i] = rootView.findViewById(R.id.IMAGE_ICON_21);
						iconDescriptionViews[i] = rootView.findViewById(R.id.TV_IMAGE_DESCRIPTION_21);
						break;
					case 22:
						iconRows[i] = rootView.findViewById(R.id.TB_ROW_22);
						iconViews[i] = rootView.findViewById(R.id.IMAGE_ICON_22);
						iconDescriptionViews[i] = rootView.findViewById(R.id.TV_IMAGE_DESCRIPTION_22);
						break;
					case 23:
						iconRows[i] = rootView.findViewById(R.id.TB_ROW_23);
						iconViews[i] = rootView.findViewById(R.id.IMAGE_ICON_23);
						iconDescriptionViews[i] = rootView.findViewById(R.id.TV_IMAGE_DESCRIPTION_23);
						break;
				}
			}
			
			// Sized the same way as the icon rows, from the children actually present in the
			// buttons layout; ids exist for indexes 0 to 4.
			buttonCount = buttonsLayout.getChildCount(); // number of buttons in the buttons layout
			buttonViews = new Button[buttonCount];
			for (int i = 0; i < buttonCount; i++) {
				switch (i) {
					case 0:
						buttonViews[i] = rootView.findViewById(R.id.BUTTON_0);
						break;
					case 1:
						buttonViews[i] = rootView.findViewById(R.id.BUTTON_1);
						break;
					case 2:
						buttonViews[i] = rootView.findViewById(R.id.BUTTON_2);
						break;
					case 3:
						buttonViews[i] = rootView.findViewById(R.id.BUTTON_3);
						// The fourth and fifth buttons start hidden; binding later shows any
						// button slot that has text.
						buttonViews[i].setVisibility(View.GONE);
						break;
					case 4:
						buttonViews[i] = rootView.findViewById(R.id.BUTTON_4);
						buttonViews[i].setVisibility(View.GONE);
						break;
				}
			}
			
		}
	}
	
	
	/**
	 * Returns the default type, so every row uses the single layout inflated in
	 * onCreateViewHolder.
	 */
	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}
	
	private String tagName = this.getClass().getSimpleName();
	
	
	/**
	 * Rebinds every slot of a possibly recycled holder, so each view is either filled or
	 * explicitly hidden and nothing from an earlier item shows through. The order is click
	 * handlers, expanded state, title, picture, text pairs, icon rows and then buttons.
	 */
	@Override
	public void onBindViewHolder(final HelpRowHolder holder, final int position) {
		// Captured as final so the click handlers below can read this item's collapsed flag at tap
		// time.
		final HelpItem item = helpItems.get(position);
		
		// Tapping the row and tapping the arrow run the same toggle. A collapsed item is expanded
		// and reported with false; an expanded one is hidden and reported with true. The flag
		// itself is left for the listener side to change.
		holder.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Returns without toggling or notifying when the adapter was created with no
				// context.
				if (context == null) {
					return;
				}
				
				if (item.isCollapsed()) {
					holder.expandableArea.setVisibility(View.VISIBLE);
					holder.expandButton.setImageResource(R.drawable.ic_expand_less_24dp);
					listener.onCollapsedStateChanged(position, false);
				} else {
					holder.expandableArea.setVisibility(View.GONE);
					holder.expandButton.setImageResource(R.drawable.ic_dropdown_arrow_24dp);
					listener.onCollapsedStateChanged(position, true);
				}
			}
		});
		
		// Same toggle as the row click, so both targets behave identically.
		holder.expandButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (context == null) {
					return;
				}
				
				if (item.isCollapsed()) {
					holder.expandableArea.setVisibility(View.VISIBLE);
					holder.expandButton.setImageResource(R.drawable.ic_expand_less_24dp);
					listener.onCollapsedStateChanged(position, false);
				} else {
					holder.expandableArea.setVisibility(View.GONE);
					holder.expandButton.setImageResource(R.drawable.ic_dropdown_arrow_24dp);
					listener.onCollapsedStateChanged(position, true);
				}
			}
		});
		
		
		// Sets the arrow and the area's visibility from the item's flag on every bind, so a
		// recycled holder never keeps the state of the row it showed before.
		if (item.isCollapsed()) {
			holder.expandButton.setImageResource(R.drawable.ic_dropdown_arrow_24dp);
			holder.expandableArea.setVisibility(View.GONE);
		} else {
			holder.expandButton.setImageResource(R.drawable.ic_expand_less_24dp);
			holder.expandableArea.setVisibility(View.VISIBLE);
		}
		
		holder.titleView.setText(item.getTitle());
		
		// A picture id of 0 means no picture, and the view is hidden instead of showing a stale
		// image.
		if (item.getPictureResId() != 0) {
			holder.pictureView.setImageResource(item.getPictureResId());
			holder.pictureView.setVisibility(View.VISIBLE);
		} else {
			holder.pictureView.setVisibility(View.GONE);
		}
		
		// Fills at most subjectCount pairs. For example, with two entities pairs 0 and 1 are
		// filled and pair 2 falls into the else branch and is hidden. A null entry hides its own
		// pair, and a null or empty list hides all three.
		if (item.getTextEntities() != null) {
			int entityCount = item.getTextEntities().size();
			if (entityCount > 0) {
				for (int i = 0; i < holder.subjectCount; i++) {
					if (i < entityCount && item.getTextEntities().get(i) != null) {
						String title = item.getTextEntities().get(i).getSubjectText();
						String description = item.getTextEntities().get(i).getDescriptionText();
						// The subject and the description are shown or hidden independently, so a
						// pair may show only one of them; empty or null text is cleared and
						// hidden.
						if (TextUtils.isEmpty(title)) {
							holder.subjectViews[i].setText("");
							holder.subjectViews[i].setVisibility(View.GONE);
						} else {
							holder.subjectViews[i].setText(title);
							holder.subjectViews[i].setVisibility(View.VISIBLE);
						}
						
						if (TextUtils.isEmpty(description)) {
							holder.descriptionViews[i].setText("");
							holder.descriptionViews[i].setVisibility(View.GONE);
						} else {
							// Only the first description of the two items whose title equals the
							// How_To_Use_GeoFamily_Service or Main_Features_N_Areas_Of_Use string
							// gets AppUtils.createIndentedText. The comparison uses the context's
							// current string values, and every other description is set as plain
							// text.
							if ((item.getTitle().equals(context.getString(R.string.How_To_Use_GeoFamily_Service)) && i == 0) ||
									(item.getTitle().equals(context.getString(R.string.Main_Features_N_Areas_Of_Use)) && i == 0)) {
								SpannableString spannable = AppUtils.createIndentedText(description);
								holder.descriptionViews[i].setText(spannable);
							} else {
								holder.descriptionViews[i].setText(description);
							}
							
							holder.descriptionViews[i].setVisibility(View.VISIBLE);
						}
					} else {
						holder.subjectViews[i].setVisibility(View.GONE);
						holder.descriptionViews[i].setVisibility(View.GONE);
					}
				}
			} else {
				for (int i = 0; i < holder.subjectCount; i++) {
					holder.subjectViews[i].setVisibility(View.GONE);
					holder.descriptionViews[i].setVisibility(View.GONE);
				}
			}
		} else {
			for (int i = 0; i < holder.subjectCount; i++) {
				holder.subjectViews[i].setVisibility(View.GONE);
				holder.descriptionViews[i].setVisibility(View.GONE);
			}
		}
		
		// The icon table follows the same pattern as the text pairs: it is shown only for a
		// non-empty list, rows past the list's size or with a null entry are hidden, and a null or
		// empty list hides the table and every row.
		if (item.getImageEntities() != null) {
			int entityCount = item.getImageEntities().size();
			if (entityCount > 0) {
				holder.iconTable.setVisibility(View.VISIBLE);
				for (int i = 0; i < holder.iconRowCount; i++) {
					if (i < entityCount && item.getImageEntities().get(i) != null) {
						int imageResId; // drawable resource of the icon
						
						// Row visibility is reset on every bind because the row may have been
						// hidden for an earlier item.
						holder.iconRows[i].setVisibility(View.VISIBLE);
						imageResId = item.getImageEntities().get(i).getImageResId();
						// A fixed set of literal resource ids is decoded and resized to a square
						// of 16.8 dp in pixels. A second set below is resized to 32.16 dp, and any
						// other id is set directly as a resource.
						if (imageResId == 2131231049 ||
								imageResId == 2131231050 ||
								imageResId == 2131231051 ||
								imageResId == 2131231052 ||
								imageResId == 2131231053) { // these icons are scaled to 16.8 dp
							
							int reducedValueInDp = AppUtils.dpToPx(context, 16.8f);
							
							// decodeResource loads the full bitmap, and createScaledBitmap with
							// filter false resizes it without bilinear smoothing to the same width
							// and height.
							Bitmap originalBitMap = BitmapFactory.decodeResource(context.getResources(), imageResId);
							Bitmap scaledBitMap = Bitmap.createScaledBitmap(originalBitMap, reducedValueInDp, reducedValueInDp, false);
							holder.iconViews[i].setImageBitmap(scaledBitMap);
							// Each path applies the entity's tint as a color filter, so scaled and
							// unscaled icons are colored the same way.
							holder.iconViews[i].setColorFilter(item.getImageEntities().get(i).getImageTintColor());
							
							// Releases the decoded original, keeping only the scaled bitmap that
							// the view displays.
							if (!originalBitMap.isRecycled()) {
								originalBitMap.recycle();
							}
						} else {
							// Same decode, scale, tint and recycle steps as above, with the larger
							// 32.16 dp size.
							if (imageResId == 2131230961 || imageResId == 2131230875) { // these icons are scaled to 32.16 dp
								int reducedValueInDp = AppUtils.dpToPx(context, 32.16f);
								Bitmap originalBitMap = BitmapFactory.decodeResource(context.getResources(), imageResId);
								Bitmap scaledBitMap = Bitmap.createScaledBitmap(originalBitMap, reducedValueInDp, reducedValueInDp, false);
								holder.iconViews[i].setImageBitmap(scaledBitMap);
								holder.iconViews[i].setColorFilter(item.getImageEntities().get(i).getImageTintColor());
								
								if (!originalBitMap.isRecycled()) {
									originalBitMap.recycle();
								}
							} else {
								// Ids outside both sets are shown at their own drawable size, with
								// only the tint applied.
								holder.iconViews[i].setImageResource(imageResId);
								holder.iconViews[i].setColorFilter(item.getImageEntities().get(i).getImageTintColor());
							}
						}
						
						// The caption is set whichever way the icon was loaded.
						holder.iconDescriptionViews[i].setText(item.getImageEntities().get(i).getImageDescription());
					} else {
						// Unused rows are hidden and their bitmap cleared, so a recycled holder
						// does not keep an icon from an earlier item.
						holder.iconRows[i].setVisibility(View.GONE);
						holder.iconViews[i].setImageBitmap(null);
					}
				}
			} else {
				// The empty list case hides the table and clears every row, in the same way as a
				// null list below.
				holder.iconTable.setVisibility(View.GONE);
				for (int i = 0; i < holder.iconRowCount; i++) {
					holder.iconRows[i].setVisibility(View.GONE);
					holder.iconViews[i].setImageBitmap(null);
				}
			}
		} else {
			holder.iconTable.setVisibility(View.GONE);
			for (int i = 0; i < holder.iconRowCount; i++) {
				holder.iconRows[i].setVisibility(View.GONE);
				holder.iconViews[i].setImageBitmap(null);
			}
		}
		
		// Buttons are shown from the item's list of labels. Each visible button reports its own
		// label and the bound position to the listener when tapped.
		if (item.getButtons() != null) {
			int buttonCount = item.getButtons().size();
			if (buttonCount > 0) {
				holder.buttonsLayout.setVisibility(View.VISIBLE);
				// For example, a list with one label shows button 0 and hides buttons 1 to 4,
				// removing their text and click handlers.
				for (int i = 0; i < holder.buttonCount; i++) {
					if (i < buttonCount && item.getButtons().get(i) != null) {
						holder.buttonViews[i].setVisibility(View.VISIBLE);
						// The label is captured as final so the click handler can send it to the
						// listener.
						final String buttonText = item.getButtons().get(i);
						holder.buttonViews[i].setText(buttonText);
						holder.buttonViews[i].setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (listener != null) {
									listener.onButtonClicked(position, buttonText); // pass the button click on to the listener
								}
							}
						});
					} else {
						// Clearing the text and handler ensures that a hidden slot in a recycled
						// holder cannot fire a label from an earlier item.
						holder.buttonViews[i].setVisibility(View.GONE);
						holder.buttonViews[i].setText("");
						holder.buttonViews[i].setOnClickListener(null);
					}
				}
			} else {
				// Only the container is hidden here; the individual buttons keep whatever state
				// they had until a later bind with labels resets them.
				holder.buttonsLayout.setVisibility(View.GONE);
			}
		} else {
			holder.buttonsLayout.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Inflates with attachToRoot false so that RecyclerView attaches the row itself; viewType is
	 * ignored because all rows share one layout.
	 */
	@Override
	public HelpRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.fragment_help_list_row, parent, false);
		
		return new HelpRowHolder(view);
	}
	
	/**
	 * Reads the size of the shared list directly, so the count follows any change made to that
	 * list.
	 */
	@Override
	public int getItemCount() {
		return helpItems.size();
	}
	
	
	/**
	 * Callbacks for row events, each carrying the adapter position that was captured when the row
	 * was bound.
	 */
	public interface HelpActionListener {
		/**
		 * isCollapsed is the state the row has just switched to: true after hiding the area and
		 * false after showing it.
		 */
		void onCollapsedStateChanged(int position, boolean isCollapsed);
		
		/**
		 * buttonText is the label shown on the tapped button, taken from the item's button list.
		 */
		void onButtonClicked(int position, String buttonText);
	}
}
