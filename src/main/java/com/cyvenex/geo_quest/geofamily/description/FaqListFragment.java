/*
 * Builds and shows a numbered, expandable list of FAQ entries whose text comes from string
 * resources. onCreate reads the column count from the arguments and starts an empty list.
 * onViewCreated chooses a linear or grid layout, fills the list from either the controller table
 * or the tracker table depending on the application's mode, and hands it to a FaqAdapter. The
 * adapter reports expand and collapse changes back through onCollapsedChanged, which writes them
 * into the shared list, and onSaveInstanceState parcels that list so a recreated view restores it
 * instead of rebuilding it. In each table row, column 0 is a question string id and column 1 is an
 * answer string id, or 0 where the answer is built from separately named resources.
 */
package com.cyvenex.geo_quest.geofamily.description;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.description.faqitem.Answer;
import com.cyvenex.geo_quest.geofamily.description.faqitem.FaqItem;
import com.cyvenex.geo_quest.geofamily.description.faqitem.MicroAnswer;
import com.cyvenex.geo_quest.geofamily.description.faqitem.MiniAnswer;

import java.util.ArrayList;

/**
 * Фрагмент со списком вопросов и ответов (FAQ).
 */
@SuppressWarnings("all")
public class FaqListFragment extends Fragment implements FaqAdapter.ExpandListener, DefaultLifecycleObserver,
        DocumentDialogFragment.OnDocumentDialogFragListener{

  private final String tag = getClass().getSimpleName();

  // Keys of the Bundle data
  private static final String BUNDLE_FAQITEMS_KEY = "BUFQITMSYK";
  /**
   * Both keys only need to stay distinct and unchanged between the write in newInstance or
   * onSaveInstanceState and the matching read.
   */
  private static final String BUNDLE_COLUMN_COUNT_KEY = "CLMCNTRG";

  // Идентификаторы строк вопросов и ответов о контроллере
  public static final int[][] controllerFaqIds =
          {{R.string.FAQ_Controller_Question_1, 0},
                  {R.string.FAQ_Controller_Question_2, 0},
                  {R.string.FAQ_Controller_Question_3, R.string.FAQ_Controller_Answer_3},
                  {R.string.FAQ_Controller_Question_4, R.string.FAQ_Controller_Answer_4},
                  {R.string.FAQ_Controller_Question_5, R.string.FAQ_Controller_Answer_5},
                  {R.string.FAQ_Controller_Question_6, R.string.FAQ_Controller_Answer_6},
                  {R.string.FAQ_Controller_Question_7, R.string.FAQ_Controller_Answer_7},
                  {R.string.FAQ_Controller_Question_8, 0},
                  {R.string.FAQ_Controller_Question_9, R.string.FAQ_Controller_Answer_9},
                  {R.string.FAQ_Controller_Question_10, 0},
                  {R.string.FAQ_Controller_Question_11, R.string.FAQ_Controller_Answer_11},
                  {R.string.FAQ_Controller_Question_12, R.string.FAQ_Controller_Answer_12},
                  {R.string.FAQ_Controller_Question_13, R.string.FAQ_Controller_Answer_13},
                  {R.string.FAQ_Controller_Question_14, R.string.FAQ_Controller_Answer_14},
                  {R.string.FAQ_Controller_Question_15, 0},
                  {R.string.FAQ_Controller_Question_16, 0},
                  {R.string.FAQ_Controller_Question_17, R.string.FAQ_Controller_Answer_17},
                  {R.string.FAQ_Controller_Question_18, R.string.FAQ_Controller_Answer_18},
                  {R.string.FAQ_Controller_Question_19, R.string.FAQ_Controller_Answer_19},
                  {R.string.FAQ_Controller_Question_20, R.string.FAQ_Controller_Answer_20},
                  {R.string.FAQ_Controller_Question_21, R.string.FAQ_Controller_Answer_21},
                  {R.string.FAQ_Controller_Question_22, R.string.FAQ_Controller_Answer_22},
                  {R.string.FAQ_Controller_Question_23, R.string.FAQ_Controller_Answer_23},
                  {R.string.FAQ_Controller_Question_24, R.string.FAQ_Controller_Answer_24},
                  {R.string.FAQ_Controller_Question_25, 0}};
  // Идентификаторы строк вопросов и ответов о трекере
  public static final int[][] trackerFaqIds =
          {{R.string.FAQ_Tracker_Question_1, 0},
                  {R.string.FAQ_Tracker_Question_2, 0},
                  {R.string.FAQ_Tracker_Question_3, R.string.FAQ_Tracker_Answer_3},
                  {R.string.FAQ_Tracker_Question_4, 0},
                  {R.string.FAQ_Tracker_Question_5, R.string.FAQ_Tracker_Answer_5},
                  {R.string.FAQ_Tracker_Question_6, R.string.FAQ_Tracker_Answer_6},
                  {R.string.FAQ_Tracker_Question_7, 0},
                  {R.string.FAQ_Tracker_Question_8, 0},
                  {R.string.FAQ_Tracker_Question_9, R.string.FAQ_Tracker_Answer_9},
                  {R.string.FAQ_Tracker_Question_10, R.string.FAQ_Tracker_Answer_10},
                  {R.string.FAQ_Tracker_Question_11, R.string.FAQ_Tracker_Answer_11},
                  {R.string.FAQ_Tracker_Question_12, R.string.FAQ_Tracker_Answer_12},
                  {R.string.FAQ_Tracker_Question_13, R.string.FAQ_Tracker_Answer_13},
                  {R.string.FAQ_Tracker_Question_14, R.string.FAQ_Tracker_Answer_14},
                  {R.string.FAQ_Tracker_Question_15, R.string.FAQ_Tracker_Answer_15},
                  {R.string.FAQ_Tracker_Question_16, 0}};

  /**
   * Null until onCreate runs, so onCollapsedChanged and onSaveInstanceState rely on onCreate having been called first.
   */
  private ArrayList<FaqItem> faqItems = null;
  /**
   * Stays 0 when no arguments were set, and onViewCreated treats 0 the same as 1: a single-column
   * linear list.
   */
  private int columnCount;

  /**
   * This is an empty public constructor for creating a Fragment Class (Android system needs it)
   */
  public FaqListFragment() {
  }

  /**
   * The method provides creating an object of the {@link FaqListFragment} for
   * calling in an activity, like this: FaqListFragment.newInstance(columnCount)
   * @param columnCount - the value of the column count in our list of the FAQ items
   * @return a new {@link FaqListFragment}
   */
  public static FaqListFragment newInstance(int columnCount) {
    // The column count goes into the arguments Bundle rather than a field, so it is still present
    // when the fragment is recreated and read again in onCreate.
    Bundle args = new Bundle();
    args.putInt(BUNDLE_COLUMN_COUNT_KEY, columnCount);
    FaqListFragment fragment = new FaqListFragment();
    // The arguments Bundle has to be attached before the fragment is added, which is why it is set
    // here on the fresh instance.
    fragment.setArguments(args);
    return fragment;
  }

  // onAttach(...)
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Before the fragment is attached to an activity there is no lifecycle to observe, so
    // registration is skipped.
    if (getActivity() != null) {
      getActivity().getLifecycle().addObserver(this); // Registers this fragment as an observer of the activity's lifecycle
    }
  }

  // onCreate(...)
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Asks the fragment framework to keep this same fragment instance when the host activity is
    // recreated for a configuration change.
    setRetainInstance(true);

    // Unpack arguments data
    if (getArguments() != null) {
      // Bundle.getInt returns 0 for a missing key, so a Bundle without the column entry also gives
      // a single-column list.
      columnCount = getArguments().getInt(BUNDLE_COLUMN_COUNT_KEY);
    }

    // A fresh list is created on every onCreate. It is filled in onViewCreated, or replaced there by the saved
    // list.
    faqItems = new ArrayList<>();
  }

  /**
   * Used for saving a Fragment Class state
   * @param outState - the Bundle object for keeping the Fragment Class state while the Activity Class changes it state
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saved under BUNDLE_FAQITEMS_KEY. onViewCreated restores from that same key only when savedInstanceState
    // is not null.
    super.onSaveInstanceState(outState);

    // Save a current state of the FaqItems' array
    outState.putParcelableArrayList(BUNDLE_FAQITEMS_KEY, faqItems);
  }

  // onViewCreated(...)
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // When the fragment is not attached, nothing below runs: no layout manager, no list and no
    // adapter are set.
    if (getContext() != null && getActivity() != null) {
      // Set up the list
      Context context = getContext();
      // The RecyclerView is found through the host activity returned by C0, not through the view
      // argument, so the id must be reachable from the activity's view tree.
      RecyclerView recyclerView = C0().findViewById(R.id.RECYCLER_VIEW_LIST);
      // Example: columnCount 0 or 1 gives a vertical LinearLayoutManager; columnCount 3 gives a
      // grid with three items per row.
      if (columnCount <= 1) {
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
      } else {
        recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
      }
      // Tells the RecyclerView that its own size does not depend on how many items the adapter
      // holds, so adapter changes need no relayout of the list itself.
      recyclerView.setHasFixedSize(true); // optimization

      // The cast requires the application object to be a MyApplication; any other Application
      // class makes it throw ClassCastException.
      MyApplication applicationContext = (MyApplication) J0().getApplicationContext();

      // Build the FAQ list
      if (savedInstanceState == null) {
        // Each branch in both loops increments this once and adds exactly one item, so items are
        // numbered 1 to n in table order and the number of index i is always i + 1.
        int questionNumber = 0;
        ArrayList<MicroAnswer> microAnswers;
        ArrayList<MiniAnswer> miniAnswers;
        Answer answer;
        FaqItem faqItem;

        // Controller questions
        if (applicationContext.isModeOne()) {
          // Every controller row becomes one item in one of three shapes: index 1 has titled
          // sub-answers, indices 0, 7, 9, 14, 15 and 24 take two descriptions from named
          // resources, and the other eighteen rows take their single description from column 1.
          // Every shape ends up as an Answer of two MiniAnswers with two MicroAnswers each.
          for (int i = 0; i < controllerFaqIds.length; i++) {
            // Question 2 is the only controller entry with subject titles and micro titles, so its
            // resources are named directly instead of being read from the table.
            if (i == 1) {
              faqItem = new FaqItem();
              questionNumber++;
              faqItem.setNumber(questionNumber);
              faqItem.setQuestion(k1(controllerFaqIds[1][0]));

              microAnswers = new ArrayList<>();
              // First subject: two MicroAnswers, each pairing a title with its description.
              microAnswers.add(new MicroAnswer(k1(R.string.FAQ_Controller_Answer_2_Subject_1_MicroTitle_1),
                      k1(R.string.FAQ_Controller_Answer_2_Subject_1_MicroTitle_1_Description)));
              microAnswers.add(new MicroAnswer(k1(R.string.FAQ_Controller_Answer_2_Subject_1_MicroTitle_2),
                      k1(R.string.FAQ_Controller_Answer_2_Subject_1_MicroTitle_2_Description)));

              miniAnswers = new ArrayList<>();
              miniAnswers.add(new MiniAnswer(k1(R.string.FAQ_Controller_Answer_2_Subject_1), microAnswers));

              microAnswers = new ArrayList<>();
              microAnswers.add(new MicroAnswer(k1(R.string.FAQ_Controller_Answer_2_Subject_2_MicroTitle_1),
                      k1(R.string.FAQ_Controller_Answer_2_Subject_2_MicroTitle_1_Description)));
              // The second subject has one real MicroAnswer. An empty (null, null) entry is added
              // so it also holds two, matching the two-by-two shape used by every other item.
              microAnswers.add(new MicroAnswer(null, null));
              miniAnswers.add(new MiniAnswer(k1(R.string.FAQ_Controller_Answer_2_Subject_2), microAnswers));

              answer = new Answer();
              answer.setMiniAnswers(miniAnswers);

              faqItem.setAnswer(answer);
              faqItem.setCollapsed(true);

              faqItems.add(faqItem);
            } else if (i != 0 && i != 7 && i != 9 && i != 14 && i != 15 && i != 24) {
              faqItem = new FaqItem();
              questionNumber++;
              faqItem.setNumber(questionNumber);
              faqItem.setQuestion(k1(controllerFaqIds[i][0]));

              microAnswers = new ArrayList<>();
              // The description has no title. It fills the first of the two MicroAnswers in the
              // first subject.
              microAnswers.add(new MicroAnswer(null, k1(controllerFaqIds[i][1])));

              // Empty entries are added as padding: one more here, and a second subject made of
              // two empty entries below, so the answer keeps the two-by-two shape.
              microAnswers.add(new MicroAnswer(null, null));
              miniAnswers = new ArrayList<>();
              miniAnswers.add(new MiniAnswer(null, microAnswers));

              microAnswers = new ArrayList<>();
              microAnswers.add(new MicroAnswer(null, null));
              microAnswers.add(new MicroAnswer(null, null));
              miniAnswers.add(new MiniAnswer(null, microAnswers));

              answer = new Answer();
              answer.setMiniAnswers(miniAnswers);

              faqItem.setAnswer(answer);
              faqItem.setCollapsed(true);

              faqItems.add(faqItem);
            } else { // items with two answer descriptions
              int descriptionFirstId;
              int descriptionSecondId;
              if (i == 0) {
                descriptionFirstId = R.string.FAQ_Controller_Answer_1_Subject_1_MicroTitle_1_Description;
                descriptionSecondId = R.string.FAQ_Controller_Answer_1_Subject_1_MicroTitle_2_Description;
              } else if (i == 7) {
                descriptionFirstId = R.string.FAQ_Controller_Answer_8_Subject_1_MicroTitle_1_Description;
                descriptionSecondId = R.string.FAQ_Controller_Answer_8_Subject_1_MicroTitle_2_Description;
              } else if (i == 9) {
                descriptionFirstId = R.string.FAQ_Controller_Answer_10_Subject_1_MicroTitle_1_Description;
                descriptionSecondId = R.string.FAQ_Controller_Answer_10_Subject_1_MicroTitle_2_Description;
              } else if (i == 14) {
                descriptionFirstId = R.string.FAQ_Controller_Answer_15_Subject_1_MicroTitle_1_Description;
                descriptionSecondId = R.string.FAQ_Controller_Answer_15_Subject_1_MicroTitle_2_Description;
              } else if (i == 15) {
                descriptionFirstId = R.string.FAQ_Controller_Answer_16_Subject_1_MicroTitle_1_Description;
                descriptionSecondId = R.string.FAQ_Controller_Answer_16_Subject_1_MicroTitle_2_Description;
              } else if (i == 24) {
                descriptionFirstId = R.string.FAQ_Controller_Answer_25_Subject_1_MicroTitle_1_Description;
                descriptionSecondId = R.string.FAQ_Controller_Answer_25_Subject_1_MicroTitle_2_Description;
              } else {
                return;
              }
              faqItem = new FaqItem();
              questionNumber++;
              faqItem.setNumber(questionNumber);
              faqItem.setQuestion(k1(controllerFaqIds[i][0]));

              // Both descriptions go into the first subject as two untitled MicroAnswers. The
              // second subject is padded with empty entries, as in the other branches.
              microAnswers = new ArrayList<>();
              microAnswers.add(new MicroAnswer(null, k1(descriptionFirstId)));
              microAnswers.add(new MicroAnswer(null, k1(descriptionSecondId)));
              miniAnswers = new ArrayList<>();
              miniAnswers.add(new MiniAnswer(null, microAnswers));

              microAnswers = new ArrayList<>();
              microAnswers.add(new MicroAnswer(null, null));
              microAnswers.add(new MicroAnswer(null, null));
              miniAnswers.add(new MiniAnswer(null, microAnswers));

              answer = new Answer();
              answer.setMiniAnswers(miniAnswers);

              faqItem.setAnswer(answer);
              faqItem.setCollapsed(true);

              faqItems.add(faqItem);
            }
          }
        }

        // Tracker questions
        else if (applicationContext.isModeTwo()) {
          // Same scheme for the tracker table's sixteen rows: index 1 has micro titles, indices 0,
          // 3, 6, 7 and 15 use two named descriptions, and the remaining ten use column 1. If the
          // application is in neither mode, faqItems stays empty and the adapter gets an empty
          // list.
          for (int i = 0; i < trackerFaqIds.length; i++) {
            if (i == 1) {
              faqItem = new FaqItem();
              questionNumber++;
              faqItem.setNumber(questionNumber);
              faqItem.setQuestion(k1(trackerFaqIds[1][0]));

              // Unlike controller question 2, this entry has only one subject carrying content,
              // and that subject has a null title; its two MicroAnswers keep their titles.
              microAnswers = new ArrayList<>();
              microAnswers.add(new MicroAnswer(k1(R.string.FAQ_Tracker_Answer_2_Subject_1_MicroTitle_1),
                      k1(R.string.FAQ_Tracker_Answer_2_Subject_1_MicroTitle_1_Description)));
              microAnswers.add(new MicroAnswer(k1(R.string.FAQ_Tracker_Answer_2_Subject_1_MicroTitle_2),
                      k1(R.string.FAQ_Tracker_Answer_2_Subject_1_MicroTitle_2_Description)));
              miniAnswers = new ArrayList<>();
              miniAnswers.add(new MiniAnswer(null, microAnswers));

              // The second subject is padded with two empty entries to keep the two-by-two answer
              // shape.
              microAnswers = new ArrayList<>();
              microAnswers.add(new MicroAnswer(null, null));
              microAnswers.add(new MicroAnswer(null, null));
              miniAnswers.add(new MiniAnswer(null, microAnswers));

              answer = new Answer();
              answer.setMiniAnswers(miniAnswers);

              faqItem.setAnswer(answer);
              faqItem.setCollapsed(true);

              faqItems.add(faqItem);
            } else if (i != 0 && i != 3 && i != 6 && i != 7 && i != 15) {
              faqItem = new FaqItem();
              questionNumber++;
              faqItem.setNumber(questionNumber);
              faqItem.setQuestion(k1(trackerFaqIds[i][0]));

              microAnswers = new ArrayList<>();
              microAnswers.add(new MicroAnswer(null, k1(trackerFaqIds[i][1])));

              microAnswers.add(new MicroAnswer(null, null));
              miniAnswers = new ArrayList<>();
              miniAnswers.add(new MiniAnswer(null, microAnswers));

              microAnswers = new ArrayList<>();
              microAnswers.add(new MicroAnswer(null, null));
              microAnswers.add(new MicroAnswer(null, null));
              miniAnswers.add(new MiniAnswer(null, microAnswers));

              answer = new Answer();
              answer.setMiniAnswers(miniAnswers);

              faqItem.setAnswer(answer);
              faqItem.setCollapsed(true);

              faqItems.add(faqItem);
            } else { // items with two answer descriptions
              int descriptionFirstId;
              int descriptionSecondId;
              if (i == 0) {
                descriptionFirstId = R.string.FAQ_Tracker_Answer_1_Subject_1_MicroTitle_1_Description;
                descriptionSecondId = R.string.FAQ_Tracker_Answer_1_Subject_1_MicroTitle_2_Description;
              } else if (i == 3) {
                descriptionFirstId = R.string.FAQ_Tracker_Answer_4_Subject_1_MicroTitle_1_Description;
                descriptionSecondId = R.string.FAQ_Tracker_Answer_4_Subject_1_MicroTitle_2_Description;
              } else if (i == 6) {
                descriptionFirstId = R.string.FAQ_Tracker_Answer_7_Subject_1_MicroTitle_1_Description;
                descriptionSecondId = R.string.FAQ_Tracker_Answer_7_Subject_1_MicroTitle_2_Description;
              } else if (i == 7) {
                descriptionFirstId = R.string.FAQ_Tracker_Answer_8_Subject_1_MicroTitle_1_Description;
                descriptionSecondId = R.string.FAQ_Tracker_Answer_8_Subject_1_MicroTitle_2_Description;
              } else if (i == 15) {
                descriptionFirstId = R.string.FAQ_Tracker_Answer_16_Subject_1_MicroTitle_1_Description;
                descriptionSecondId = R.string.FAQ_Tracker_Answer_16_Subject_1_MicroTitle_2_Description;
              } else {
                return;
              }
              faqItem = new FaqItem();
              questionNumber++;
              faqItem.setNumber(questionNumber);
              faqItem.setQuestion(k1(trackerFaqIds[i][0]));

              // Both descriptions are placed in the first subject without titles, followed by an
              // all-empty second subject.
              microAnswers = new ArrayList<>();
              microAnswers.add(new MicroAnswer(null, k1(descriptionFirstId)));
              microAnswers.add(new MicroAnswer(null, k1(descriptionSecondId)));
              miniAnswers = new ArrayList<>();
              miniAnswers.add(new MiniAnswer(null, microAnswers));

              microAnswers = new ArrayList<>();
              microAnswers.add(new MicroAnswer(null, null));
              microAnswers.add(new MicroAnswer(null, null));
              miniAnswers.add(new MiniAnswer(null, microAnswers));

              answer = new Answer();
              answer.setMiniAnswers(miniAnswers);

              faqItem.setAnswer(answer);
              faqItem.setCollapsed(true);

              faqItems.add(faqItem);
            }
          }
        }
      } else { // Restore a previous state of the FaqItems array
        // Takes the saved list in place of the empty one from onCreate, so numbers and collapsed flags
        // from before recreation are kept. The list is not rebuilt from resources in this case.
        faqItems = savedInstanceState.getParcelableArrayList(BUNDLE_FAQITEMS_KEY);
      }

      // The adapter gets the activity, the list this fragment keeps, and this fragment as its
      // FaqAdapter.ExpandListener, which is how expand and collapse changes reach
      // onCollapsedChanged.
      recyclerView.setAdapter(new FaqAdapter(C0(), faqItems, this));
    }
  }

  // Activity lifecycle callback: after it, the activity is no longer observed
  @Override
  public void onCreate(LifecycleOwner owner) {
    // Runs when the observed activity reports its create event, which is the first event sent to a
    // new observer.
    DefaultLifecycleObserver.super.onCreate(owner);

    if (getContext() != null && getActivity() != null) {
      // After this the activity's later lifecycle events no longer reach the observer overrides
      // below. Removal is skipped if the fragment is no longer attached at that moment.
      getActivity().getLifecycle().removeObserver(this); // Stop observing the activity's lifecycle
    }
  }

  // Activity lifecycle callback
  @Override
  public void onPause(LifecycleOwner owner) {
    // Forwards to the interface's default method only; no work of its own.
    DefaultLifecycleObserver.super.onPause(owner);
  }

  // Activity lifecycle callback
  @Override
  public void onStart(LifecycleOwner owner) {
    // Forwards to the interface's default method only.
    DefaultLifecycleObserver.super.onStart(owner);
  }

  // onCreateView(...)
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment framework adds the returned view to the container
    // itself; attaching it here as well would add it twice.
    return inflater.inflate(R.layout.fragment_faq_list, container, false);
  }

  @Override
  public void onDestroy() {
    // Adds no behaviour beyond the Fragment superclass.
    super.onDestroy();
  }

  @Override
  public void onDetach() {
    // Adds no behaviour beyond the Fragment superclass. The activity observer is not removed here;
    // that happens only in onCreate(LifecycleOwner).
    super.onDetach();
  }

  @Override
  public void onResume() {
    // Adds no behaviour beyond the Fragment superclass.
    super.onResume();
  }

  /**
   * It sets a collapse/ expand value for the current FAQ item
   * @param collapsedExpandedPositionSingleton - the position of the current FAQ item
   * @param collapsedExpandedValue - a value for collapse/ expand
   */
  @Override
  public void onCollapsedChanged (int collapsedExpandedPositionSingleton, boolean collapsedExpandedValue) {
    // The position comes from the adapter and must be a valid index into faqItems. Writing the
    // flag here means onSaveInstanceState saves the current expand state.
    faqItems.get(collapsedExpandedPositionSingleton).setCollapsed(collapsedExpandedValue);
  }

  /**
   * These four methods satisfy DocumentDialogFragment.OnDocumentDialogFragListener. Each ignores
   * its id, so no dialog callback changes the list.
   */
  @Override
  public void onLeftButtonClick(int callbackId) {
    // no need
  }

  @Override
  public void onMiddleButtonClick(int callbackId) {
    // no need
  }

  @Override
  public void onRightButtonClick(int callbackId) {
    // no need
  }

  @Override
  public void onDialogDismissed(int dialogId) {
    // no need
  }

  @Override
  public void onStart() {
    // Adds no behaviour beyond the Fragment superclass.
    super.onStart();
  }

  // Activity lifecycle callback
  @Override
  public void onResume(LifecycleOwner owner) {
    // Forwards to the interface's default method only.
    DefaultLifecycleObserver.super.onResume(owner);
  }

  // Activity lifecycle callback
  @Override
  public void onDestroy(LifecycleOwner owner) {
    // Forwards to the interface's default method only.
    DefaultLifecycleObserver.super.onDestroy(owner);
  }

  // Activity lifecycle callback
  @Override
  public void onStop(LifecycleOwner owner) {
    // Forwards to the interface's default method only.
    DefaultLifecycleObserver.super.onStop(owner);
  }

    // Fragment's getActivity(), getContext(), getString(int) under the names the shrunk build gave them.
    androidx.fragment.app.FragmentActivity C0() {
        // Returns getActivity() unchanged, which is null while the fragment is detached;
        // onViewCreated calls it only inside its attached check.
        return getActivity();
    }

    android.content.Context J0() {
        // Returns getContext() unchanged, with the same null case as C0.
        return getContext();
    }

    String k1(int resId) {
        // getString needs an attached fragment and throws IllegalStateException otherwise. Every
        // call to k1 here runs inside the attached check in onViewCreated.
        return getString(resId);
    }
}
