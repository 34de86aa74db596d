/*
 * Feeds a list of FaqItem objects into a RecyclerView, one row per question, each with a number, a
 * question and an expandable answer area holding up to two mini answers of up to two micro answers
 * each. onCreateViewHolder inflates the row and FaqViewHolder looks up all its views once;
 * onBindViewHolder then fills or hides every slot from the item. Taps on the row or its expand
 * button flip the area's visibility and icon, then report the row position and new collapsed state
 * to the ExpandListener; the adapter itself never writes the item's collapsed flag. In each of two
 * application modes, selected answer descriptions are shown as indented text.
 */
package com.cyvenex.geo_quest.geofamily.description;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.description.faqitem.Answer;
import com.cyvenex.geo_quest.geofamily.description.faqitem.FaqItem;

import java.util.ArrayList;

/**
 * Keeps the list it was given by reference, so getItemCount and binding see later changes to that
 * list once the RecyclerView is told about them.
 */
public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {
    private String tag = getClass().getSimpleName();

    private Context context;
    private ArrayList<FaqItem> faqItems;
    /**
     * Called on every expand or collapse tap without a null check, so a listener has to be
     * supplied whenever taps can happen.
     */
    private ExpandListener listener;

    /**
     * Package-private, so only code in this package creates the adapter.
     */
    FaqAdapter(Context context, ArrayList<FaqItem> faqItems, ExpandListener listener) {
        this.context = context;
        this.faqItems = faqItems;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(final FaqViewHolder holder, final int position) {
        // Captured once per bind; the click handlers below read this item and this position, so
        // they act on the row as it was when last bound.
        final FaqItem item = faqItems.get(position);

        // A tap anywhere on the row toggles it. The branch is picked from the item's stored
        // collapsed flag, not from the current visibility, and nothing here changes that flag; it
        // only changes if the listener or other code updates it before the next tap.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no context the tap is ignored entirely, including the listener call.
                if (FaqAdapter.this.context != null) {
                    if (item.isCollapsed()) {
                        holder.expandableArea.setVisibility(View.VISIBLE);
                        holder.expandButton.setImageResource(R.drawable.ic_expand_less_24dp);
                        // Notify listener that the item is expanded
                        listener.onCollapsedChanged(position, false);
                    } else {
                        holder.expandableArea.setVisibility(View.GONE);
                        holder.expandButton.setImageResource(R.drawable.ic_dropdown_arrow_24dp);
                        // Notify listener that the item is collapsed
                        listener.onCollapsedChanged(position, true);
                    }
                }
            }
        });

        // Same toggle as the row handler above; keep the two in step when changing either.
        holder.expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (FaqAdapter.this.context != null) {
                    if (item.isCollapsed()) {
                        holder.expandableArea.setVisibility(View.VISIBLE);
                        holder.expandButton.setImageResource(R.drawable.ic_expand_less_24dp);
                        // Notify listener that the item is expanded
                        listener.onCollapsedChanged(position, false);
                    } else {
                        holder.expandableArea.setVisibility(View.GONE);
                        holder.expandButton.setImageResource(R.drawable.ic_dropdown_arrow_24dp);
                        // Notify listener that the item is collapsed
                        listener.onCollapsedChanged(position, true);
                    }
                }
            }
        });

        // Sets the collapsed or expanded look on every bind, because a recycled holder may still
        // show the previous row's state.
        if (item.isCollapsed()) {
            holder.expandButton.setImageResource(R.drawable.ic_dropdown_arrow_24dp);
            holder.expandableArea.setVisibility(View.GONE);
        } else {
            holder.expandButton.setImageResource(R.drawable.ic_expand_less_24dp);
            holder.expandableArea.setVisibility(View.VISIBLE);
        }

        holder.numberView.setText(String.valueOf(item.getNumber()));
        holder.numberView.setVisibility(View.VISIBLE);

        holder.questionView.setText(item.getQuestion());
        holder.questionView.setVisibility(View.VISIBLE);

        // Becomes true only for a non-null answer with at least one mini answer; otherwise every
        // answer slot is hidden in the final else branch.
        boolean isAnswerExist = false;
        Answer answer = item.getAnswer();
        int miniSize;
        // Micro answer counts for the two mini answer slots, filled in the loop; a slot stays 0
        // when its mini answer is missing.
        int microSize[] = new int[]{
                0,
                0
        };

        if (answer != null && item.getAnswer().getMiniAnswers() != null) {
            miniSize = item.getAnswer().getMiniAnswers().size();
            if (miniSize > 0) {
                isAnswerExist = true;
            }
        } else {
            miniSize = 0;
        }

        if (isAnswerExist) {
            // The row layout has exactly two mini answer slots, so only mini answers 0 and 1 are
            // shown; for example three mini answers give miniSize 3, but the third is never bound.
            for (int i = 0; i < 2; i++) {
                if (i < miniSize && item.getAnswer().getMiniAnswers().get(i) != null) {
                    microSize[i] = item.getAnswer().getMiniAnswers().get(i).getMicroAnswers().size();

                    // A null or empty mini title hides its view instead of showing a blank line.
                    if (TextUtils.isEmpty(item.getAnswer().getMiniAnswers().get(i).getMiniTitle())) {
                        holder.miniTitleViews[i].setVisibility(View.GONE);
                    } else {
                        holder.miniTitleViews[i].setText(item.getAnswer().getMiniAnswers().get(i).getMiniTitle());
                        holder.miniTitleViews[i].setVisibility(View.VISIBLE);
                    }

                    if (microSize[i] > 0) {
                        // Each mini answer has two micro slots; with microSize 1, j = 0 is filled
                        // and j = 1 falls to the else branch and is hidden.
                        for (int j = 0; j < 2; j++) {
                            if (j < microSize[i] && item.getAnswer().getMiniAnswers().get(i).getMicroAnswers().get(j) != null) {
                                if (TextUtils.isEmpty(item.getAnswer().getMiniAnswers().get(i).getMicroAnswers().get(j).getMicroTile())) {
                                    holder.microTitleViews[i][j].setVisibility(View.GONE);
                                } else {
                                    holder.microTitleViews[i][j].setText(item.getAnswer().getMiniAnswers().get(i).getMicroAnswers().get(j).getMicroTile());
                                    holder.microTitleViews[i][j].setVisibility(View.VISIBLE);
                                }

                                if (TextUtils.isEmpty(item.getAnswer().getMiniAnswers().get(i).getMicroAnswers().get(j).getMicroDescription())) {
                                    holder.microDescriptionViews[i][j].setVisibility(View.GONE);
                                } else {
                                    String description = item.getAnswer().getMiniAnswers().get(i).getMicroAnswers().get(j).getMicroDescription();
                                    SpannableString spannableString = null;

                                    // Selected answers are shown as formatted text
                                    MyApplication myApplication = (MyApplication) context.getApplicationContext();
                                    // Looks up the string resource id of the question at this
                                    // position in the mode's table and compares it with a fixed
                                    // set. A question listed on its own gets indented text for all
                                    // its micro descriptions. A question listed with i == 0 && j
                                    // == 1 gets it only for the second micro answer of its first
                                    // mini answer. position has to be a valid row of that table.
                                    if (myApplication.isModeOne()) {
                                        int[][] controllerFaqIds = FaqListFragment.controllerFaqIds;
                                        if ((controllerFaqIds[position][0] == R.string.FAQ_Controller_Question_1 && i == 0 && j == 1) ||
                                                controllerFaqIds[position][0] == R.string.FAQ_Controller_Question_2 ||
                                                controllerFaqIds[position][0] == R.string.FAQ_Controller_Question_3 ||
                                                controllerFaqIds[position][0] == R.string.FAQ_Controller_Question_5 ||
                                                controllerFaqIds[position][0] == R.string.FAQ_Controller_Question_9 ||
                                                controllerFaqIds[position][0] == R.string.FAQ_Controller_Question_14 ||
                                                controllerFaqIds[position][0] == R.string.FAQ_Controller_Question_23 ||
                                                (controllerFaqIds[position][0] == R.string.FAQ_Controller_Question_8 && i == 0 && j == 1) ||
                                                (controllerFaqIds[position][0] == R.string.FAQ_Controller_Question_10 && i == 0 && j == 1) ||
                                                (controllerFaqIds[position][0] == R.string.FAQ_Controller_Question_15 && i == 0 && j == 1) ||
                                                (controllerFaqIds[position][0] == R.string.FAQ_Controller_Question_16 && i == 0 && j == 1) ||
                                                (controllerFaqIds[position][0] == R.string.FAQ_Controller_Question_25 && i == 0 && j == 1)) {
                                            spannableString = AppUtils.createIndentedText(description);
                                        }
                                    } else if (myApplication.isModeTwo()) {
                                        // Mode two uses the tracker table with its own set of
                                        // questions; in any other mode spannableString stays null
                                        // and the plain text is used.
                                        int[][] trackerFaqIds = FaqListFragment.trackerFaqIds;
                                        if ((trackerFaqIds[position][0] == R.string.FAQ_Tracker_Question_1 && i == 0 && j == 1) ||
                                                trackerFaqIds[position][0] == R.string.FAQ_Tracker_Question_2 ||
                                                trackerFaqIds[position][0] == R.string.FAQ_Tracker_Question_6 ||
                                                trackerFaqIds[position][0] == R.string.FAQ_Tracker_Question_14 ||
                                                (trackerFaqIds[position][0] == R.string.FAQ_Tracker_Question_4 && i == 0 && j == 1) ||
                                                (trackerFaqIds[position][0] == R.string.FAQ_Tracker_Question_7 && i == 0 && j == 1) ||
                                                (trackerFaqIds[position][0] == R.string.FAQ_Tracker_Question_8 && i == 0 && j == 1) ||
                                                (trackerFaqIds[position][0] == R.string.FAQ_Tracker_Question_16 && i == 0 && j == 1)) {
                                            spannableString = AppUtils.createIndentedText(description);
                                        }
                                    }

                                    // Falls back to the plain description whenever no formatting
                                    // rule matched.
                                    if (spannableString != null) {
                                        holder.microDescriptionViews[i][j].setText(spannableString);
                                    } else {
                                        holder.microDescriptionViews[i][j].setText(description);
                                    }

                                    holder.microDescriptionViews[i][j].setVisibility(View.VISIBLE);
                                }
                            } else {
                                // Slot beyond the micro answer count, or a null micro answer: both
                                // of its views are hidden, so leftover text from a recycled row
                                // does not show.
                                holder.microTitleViews[i][j].setVisibility(View.GONE);
                                holder.microDescriptionViews[i][j].setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // No micro answers under this mini answer: both micro slots are hidden,
                        // while the mini title keeps the visibility set above.
                        for (int j = 0; j < 2; j++) {
                            holder.microTitleViews[i][j].setVisibility(View.GONE);
                            holder.microDescriptionViews[i][j].setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Mini answer missing or null: its title and both of its micro slots are
                    // hidden.
                    holder.miniTitleViews[i].setVisibility(View.GONE);

                    for (int j = 0; j < 2; j++) {
                        holder.microTitleViews[i][j].setVisibility(View.GONE);
                        holder.microDescriptionViews[i][j].setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // No answer content at all: every mini title and micro view is hidden.
            for (int i = 0; i < 2; i++) {
                holder.miniTitleViews[i].setVisibility(View.GONE);

                for (int j = 0; j < 2; j++) {
                    holder.microTitleViews[i][j].setVisibility(View.GONE);
                    holder.microDescriptionViews[i][j].setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public FaqViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is still
        // passed so that the row's layout params are resolved against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_faq_list_row, parent, false);
        return new FaqViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return faqItems.size();
    }

    @Override
    public int getItemViewType(final int position) {
        // Defers to the default, so every row shares one view type and one layout.
        return super.getItemViewType(position);
    }

    /**
     * Caches the row's views. The arrays are indexed [mini][micro] to match the id suffixes, so
     * MICRO_TITLE_0_1 sits at [0][1], which is how onBindViewHolder addresses them.
     */
    static final class FaqViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private TextView numberView;
        private TextView questionView;
        private ImageButton expandButton;
        private View expandableArea;
        private TextView[] miniTitleViews;
        private TextView[][] microTitleViews;
        private TextView[][] microDescriptionViews;

        FaqViewHolder(View view) {
            super(view);
            rootView = view;
            numberView = (TextView) view.findViewById(R.id.TV_FAQ_NUMBER);
            questionView = (TextView) view.findViewById(R.id.TV_FAQ_QUESTION);
            expandButton = (ImageButton) view.findViewById(R.id.IB_EXPAND_ICON);
            expandableArea = view.findViewById(R.id.LL_EXPANDABLE_MAIN_AREA);
            miniTitleViews = new TextView[2];
            microTitleViews = new TextView[2][2];
            microDescriptionViews = new TextView[2][2];

            miniTitleViews[0] = (TextView) view.findViewById(R.id.TV_FAQ_ANSWER_MINI_TITLE_0);
            microTitleViews[0][0] = (TextView) view.findViewById(R.id.TV_FAQ_ANSWER_MICRO_TITLE_0_0);
            microDescriptionViews[0][0] = (TextView) view.findViewById(R.id.TV_FAQ_ANSWER_MICRO_DESCRIPTION_0_0);
            microTitleViews[0][1] = (TextView) view.findViewById(R.id.TV_FAQ_ANSWER_MICRO_TITLE_0_1);
            microDescriptionViews[0][1] = (TextView) view.findViewById(R.id.TV_FAQ_ANSWER_MICRO_DESCRIPTION_0_1);

            miniTitleViews[1] = (TextView) view.findViewById(R.id.TV_FAQ_ANSWER_MINI_TITLE_1);
            microTitleViews[1][0] = (TextView) view.findViewById(R.id.TV_FAQ_ANSWER_MICRO_TITLE_1_0);
            microDescriptionViews[1][0] = (TextView) view.findViewById(R.id.TV_FAQ_ANSWER_MICRO_DESCRIPTION_1_0);
            microTitleViews[1][1] = (TextView) view.findViewById(R.id.TV_FAQ_ANSWER_MICRO_TITLE_1_1);
            microDescriptionViews[1][1] = (TextView) view.findViewById(R.id.TV_FAQ_ANSWER_MICRO_DESCRIPTION_1_1);
        }
    }

    /**
     * collapsed is the state the row has just been drawn in: true after hiding the area, false
     * after showing it. position is the adapter position at bind time.
     */
    public interface ExpandListener {
        void onCollapsedChanged(int position, boolean collapsed);
    }
}
