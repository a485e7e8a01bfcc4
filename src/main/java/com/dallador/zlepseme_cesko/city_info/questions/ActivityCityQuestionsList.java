/*
 * Shows a paged list of questions for one city, switching between all questions and only the
 * current user's. Most state is static and shared by every instance: the city, the selected mode,
 * the loaded questions, the last page response and a load generation counter; finish resets the
 * city and the mode. updateData starts a fresh load by clearing the list and calling loadItems,
 * which requests the next page of 20 through ManagerCity and appends the result in newDataLoaded.
 * The adapter asks for a further page when a row near the end is bound. Callbacks from loads
 * started before the latest updateData are dropped.
 */
package com.dallador.zlepseme_cesko.city_info.questions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.ActivityCity;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.city_info.questions.objects.Question;
import com.dallador.zlepseme_cesko.city_info.questions.objects.QuestionsResponse;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.manager.ManagerCity;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.UtilText;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.navigationBar.NavigationBarQuestionsActivity;

import java.util.ArrayList;
import java.util.List;

import me.wcy.htmltext.HtmlText;
import me.wcy.htmltext.OnTagClickListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityCityQuestionsList extends ActivityCity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * When set, the next onResume reloads the list, and the flag is then cleared so the reload
     * happens only once.
     */
    public static boolean loadOnResume = false;

    /**
     * The city must be set before the activity starts. While it is null, loadItems sends no
     * request.
     */
    public static String mCity = null;
    /**
     * False lists all questions and true lists only the user's own. Being static, it outlives the
     * activity instance until finish resets it.
     */
    private static boolean onlyMyQuestion = false;
    /**
     * Pages are appended here in the order they arrive. The list is shared across instances and
     * emptied only by updateData.
     */
    protected static ArrayList<Question> mData = new ArrayList<>();
    /**
     * The most recent page received. Its current page decides which page is requested next, and
     * null means start from page 1.
     */
    protected static QuestionsResponse lastResponse = null;
    /**
     * Raised by updateData. A callback whose value differs belongs to an earlier load and is ignored.
     */
    private static int loadGeneration = 0;

    private SwipeRefreshLayout mSwipe = null;
    private RecyclerView mRecyclerView = null;
    private NavigationBarQuestionsActivity navigationBar;

    private QuestionsAdapter mAdapter;

    /**
     * True while a request is in flight, which blocks further loadItems calls. It also makes
     * getItemCount return 0 instead of the empty placeholder while the list is empty.
     */
    protected boolean loading = false;

    @Override
    public boolean setContentView() {
        // Stops here if the parent did not set up its content.
        if (!super.setContentView())
            return false;

        setContentView(R.layout.activity_questions);

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean isAlive) {
        super.onCreate(savedInstanceState, isAlive);

        // Nothing below is set up unless the parent reports isAlive.
        if (!isAlive)
            return;

        registerViewClick(findViewById(R.id.navigation_left_item));

        navigationBar = findViewById(R.id.navigation_bar);
        // Restores the saved mode without loading, since updateData runs further down. It runs
        // before the listener is attached, so it does not trigger a reload.
        changeToSegment(onlyMyQuestion ? 1 : 0, true);

        if (navigationBar.segmentedGroup != null)
            navigationBar.segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    // The first segment means all questions and any other means mine. Passing
                    // false makes the change reload the list.
                    changeToSegment(checkedId == R.id.segment1 ? 0 : 1, false);
                }
            });

        mRecyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new QuestionsAdapter(this);
        mRecyclerView.setAdapter(mAdapter);

        mSwipe = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        if (mSwipe != null)
            mSwipe.setOnRefreshListener(this);

        Button addNewButton = findViewById(R.id.addNewButton);
        if (addNewButton != null)
            addNewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the city to the new-question screen through its static field before
                    // starting it.
                    ActivityNewCityQuestion.mCity = mCity;
                    startActivity(new Intent(ActivityCityQuestionsList.this, ActivityNewCityQuestion.class));
                }
            });


        // Shows the spinner for the first load. The load callbacks turn it off.
        if (mSwipe != null)
            mSwipe.setRefreshing(true);
        updateData();

        UtilRes.setBackgroundDrawableTint(findViewById(R.id.addNewButton),
                AccountConfigManager.sharedManager().getConfirmColor());
    }

    @Override
    protected void prepareTexts() {
        super.prepareTexts();

        setTextToView(R.string.navigation_back, R.id.navigation_left_item);
        setTextToView(R.string.add_new_question_text, R.id.tvQuestionText);
        setTextToView(R.string.add_new_question_button, R.id.addNewButton);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (loadOnResume)
            updateData();

        loadOnResume = false;
    }

    @Override
    public void finish() {
        super.finish();

        mCity = null;
        onlyMyQuestion = false;
    }

    @Override
    protected void onClick(View view, int viewId) {
        super.onClick(view, viewId);

        if (viewId == R.id.navigation_left_item) {
            finish();
        }
    }

    /**
     * i is 0 for all questions and 1 for mine. b true updates only the title, the checked segment
     * and the icons, while false also reloads. The active segment's icon is tinted with the theme
     * color and the other with the navigation item color.
     */
    private void changeToSegment(int i, boolean b) {
        ((TextView)navigationBar.findViewById(R.id.navigation_title))
                .setText(LocaleHelper.getString(i == 0 ? R.string.city_qurstions_all_list : R.string.city_qurstions_my_list));

        RadioButton segment1 = (RadioButton)navigationBar.findViewById(R.id.segment1);
        RadioButton segment2 = (RadioButton)navigationBar.findViewById(R.id.segment2);
        segment1.setChecked(i == 0);
        segment2.setChecked(i == 1);

        segment1.setCompoundDrawablesWithIntrinsicBounds(null, null,
                i == 0 ?
                    UtilRes.setTint(getResources().getDrawable(R.drawable.questions_all_active),
                            AccountConfigManager.sharedManager().getThemeColor()) :
                    UtilRes.setTint(getResources().getDrawable(R.drawable.questions_all),
                            AccountConfigManager.sharedManager().getNavigationItemColor()),
                null);
        segment2.setCompoundDrawablesWithIntrinsicBounds(null, null,
                i == 1 ?
                    UtilRes.setTint(getResources().getDrawable(R.drawable.questions_my_active),
                            AccountConfigManager.sharedManager().getThemeColor()) :
                    UtilRes.setTint(getResources().getDrawable(R.drawable.questions_my),
                            AccountConfigManager.sharedManager().getNavigationItemColor()),
                null);

        // Set before updateData so the request, the empty-list text and the reply info use the new
        // mode.
        onlyMyQuestion = i == 1;

        if (!b) {
            if (mSwipe != null)
                mSwipe.setRefreshing(true);
            updateData();
        }
    }

    @Override
    public void onRefresh() {
        updateData();
    }

    /**
     * Raising the generation first makes any in-flight callback stale. Resetting loading lets
     * loadItems start at once, and clearing lastResponse makes it request page 1. The adapter is
     * notified so old rows disappear right away.
     */
    public void updateData() {
        loadGeneration++;
        loading = false;
        lastResponse = null;
        mData.clear();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        loadItems();
    }

    public void loadItems() {
        if (loading) {
            return;
        }
        loading = true;
        // Example: a load starts at generation 3 and a pull-to-refresh raises it to 4. When the
        // response for 3 arrives, 3 differs from 4, so it is dropped and not appended to the new
        // list.
        final int generation = loadGeneration;
        // Example: with no response yet this stays 0 and page 1 is requested. After page 2 has
        // arrived, page 3 is requested.
        int currentPage  = 0;
        if (lastResponse != null) {
            currentPage = lastResponse.getCurrentPage();
        }
        if (mCity != null) {
            // In "mine" mode the user id is passed as a string, and null requests all questions.
            // Each page holds 20 questions.
            ManagerCity.getInstance().loadQuestionsList(
                    mCity,
                    onlyMyQuestion ? ("" + ManagerUser.getInstance().user.getId()) : null,
                    currentPage + 1,
                    20,
                    new Callback<QuestionsResponse>() {
                        @Override
                        public void onResponse(Call<QuestionsResponse> call, Response<QuestionsResponse> response) {
                            if (generation != loadGeneration) {
                                return;
                            }
                            loading = false;
                            if (mSwipe != null) {
                                mSwipe.setRefreshing(false);
                            }
                            // Retrofit gives a null body for unsuccessful HTTP responses.
                            // newDataLoaded then leaves the list unchanged.
                            newDataLoaded(response.body());
                        }

                        @Override
                        public void onFailure(Call<QuestionsResponse> call, Throwable t) {
                            if (generation != loadGeneration) {
                                return;
                            }
                            // Resetting loading allows a retry by scrolling or refreshing.
                            Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 40), Toast.LENGTH_SHORT).show();
                            loading = false;
                            if (mSwipe != null) {
                                mSwipe.setRefreshing(false);
                                // Rebinding lets getItemCount switch to the empty placeholder now
                                // that loading is false.
                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Appends instead of replacing. Starting over is done by updateData clearing the list first.
     */
    private void newDataLoaded(QuestionsResponse response) {
        if (response != null) {
            lastResponse = response;
            mData.addAll(response.getQuestions());
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * When the list is empty and nothing is loading, it shows one placeholder row of type 1.
     * Otherwise it shows one type 2 row for each question in mData.
     */
    class QuestionsAdapter extends RecyclerView.Adapter<QuestionsAdapter.ViewHolder> {

        private ActivityCityQuestionsList mActivity;

        public QuestionsAdapter(ActivityCityQuestionsList activity) {
            this.mActivity = activity;
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            View view;
            int viewType;
            ViewGroup parent;

            public ViewHolder(View itemView, ViewGroup parent, int viewType) {
                super(itemView);

                this.view = itemView;
                this.viewType = viewType;
                this.parent = parent;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The type depends on whether the whole list is empty, not on the position.
            if (mData.size() == 0) {
                return 1;
            } else {
                return 2;
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;

            LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            if (viewType == 1) {
                v = inflater.inflate(R.layout.item_question_no_content, parent, false);
                return new ViewHolder(v, parent, viewType);
            } else {
                v = inflater.inflate(R.layout.item_question, parent, false);
                return new ViewHolder(v, parent, viewType);
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The empty-list message depends on the current mode and is set for both row types.
            UtilText.setTextToView(holder.view, onlyMyQuestion ?
                    R.string.question_my_list_no_content : R.string.question_list_no_content, R.id.infoTV);

            if (holder.viewType == 2) {
                final Question question = mData.get(position);

                ((TextView)holder.view.findViewById(R.id.questionTV)).setText(question.getText());
                // With a reply, the reply is rendered as HTML with links opening in the browser,
                // and the info line and the with-reply icon are shown. Without one, the no-reply
                // text and icon are shown and the info line is hidden.
                if (question.getReply() != null) {
                    TextView replyView = (TextView)holder.view.findViewById(R.id.replyTV);
                    replyView.setText(question.getReply().getText());
                    HtmlText.from(question.getReply().getText())
                            .setOnTagClickListener(new OnTagClickListener() {
                                @Override
                                public void onImageClick(Context context, List<String> imageSources, int position) {
                                }

                                @Override
                                public void onLinkClick(Context context, String url) {
                                    ActivityBase.openDeviceBrowserFor(mActivity, url, true);
                                }
                            })
                            .after(new HtmlText.After() {
                                @Override
                                public CharSequence after(SpannableStringBuilder source) {
                                    // Strips every trailing newline from the rendered HTML, so
                                    // "text\n\n" becomes "text" and the row has no blank space at
                                    // the bottom.
                                    while (source.toString().endsWith("\n")) {
                                        source.replace(source.toString().length() - 1, source.toString().length(), "");
                                    }
                                    return source;
                                }
                            }).into(replyView);
                    replyView.setLinkTextColor(Color.parseColor("#20A7DA"));
                    // Needed so that taps reach the link spans in the reply text.
                    replyView.setMovementMethod(LinkMovementMethod.getInstance());

                    holder.view.findViewById(R.id.replyInfoTV).setVisibility(View.VISIBLE);
                    ((TextView)holder.view.findViewById(R.id.replyInfoTV)).setText(question.getInfoString(mActivity,
                            !onlyMyQuestion, (TextView)holder.view.findViewById(R.id.replyInfoTV)));

                    ((ImageView)holder.view.findViewById(R.id.imageView)).setImageResource(R.drawable.question_with_reply);
                } else {
                    ((TextView)holder.view.findViewById(R.id.replyTV)).setText(LocaleHelper.getString(R.string.question_no_reply));

                    holder.view.findViewById(R.id.replyInfoTV).setVisibility(View.GONE);
                    ((ImageView)holder.view.findViewById(R.id.imageView)).setImageResource(R.drawable.question_without_reply);
                }


                // Prefetch when one of the last two rows is bound. Example: with 20 questions,
                // positions 18 and 19 satisfy position > 17 and request the next page, but only if
                // one exists and no load is running.
                if (!mActivity.loading && (position > mData.size() - 3)) {
                    if (lastResponse != null && lastResponse.hasNextPage()) {
                        mActivity.loadItems();
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // While the first page is loading, an empty list shows no rows at all instead of the
            // placeholder.
            if (mData.size() == 0 && !loading) {
                return 1;
            } else {
                return mData.size();
            }
        }
    }

}
