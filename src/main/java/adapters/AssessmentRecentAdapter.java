/*
 * Shows recent assessment attempts in a RecyclerView, one row per entity with its score, its
 * percentage and two buttons. onCreateViewHolder inflates the row and the holder's bind fills it.
 * The click handlers read the row position back from the button tag and look the entity up in the
 * adapter's current list. The report button opens the analytics screen, and the take-test button
 * starts a load task on the thread pool through startLoadTask; setEntities swaps the list and
 * redraws all rows.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.AssessmentAnalyticsActivity;
import com.galridex.reader.entities.AssessmentRecentEntity;
import com.galridex.reader.utility.AssessmentLoadTask;

import java.text.DecimalFormat;
import java.util.ArrayList;

import resources.IdRes;
import resources.LayoutRes;

public class AssessmentRecentAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Raw list whose elements must be AssessmentRecentEntity, since onBindViewHolder and both
     * click handlers cast them.
     */
    private ArrayList entities;
    /**
     * Only the most recently started task is kept; each startLoadTask call replaces the reference.
     */
    private AssessmentLoadTask task;

    public AssessmentRecentAdapter(Context context, ArrayList entities)
    {
        this.context = context;
        this.entities = entities;
    }

    public void startLoadTask(final AssessmentRecentEntity entity, boolean reportFlag, String msg) {
        task = new AssessmentLoadTask(context, entity.assessmentTitle, entity.assessmentId, reportFlag, msg);
        // Runs on the shared thread pool rather than the serial executor, so tasks started by
        // quick repeated taps can run at the same time.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setEntities(ArrayList entities)
    {
        this.entities = entities;
        // Redraws every row because no per-item change is computed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return entities.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so an item's id changes when the list order changes.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AssessmentRecentViewHolder assessmentRecentViewHolder = (AssessmentRecentViewHolder) holder;
        final AssessmentRecentEntity assessmentRecentEntity = (AssessmentRecentEntity) entities.get(position);
        assessmentRecentViewHolder.bind(assessmentRecentEntity, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(LayoutRes.assessment_recent_gridview_item, parent, false);
        return new AssessmentRecentViewHolder(view);
    }

    private class AssessmentRecentViewHolder extends RecyclerView.ViewHolder {

        TextView titleView, scoreView, percentView, showReportButton, takeTestButton;
        View separatorView;

        public AssessmentRecentViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(IdRes.asmt_title);
            scoreView = (TextView) itemView.findViewById(IdRes.asmt_score);
            percentView = (TextView) itemView.findViewById(IdRes.asmt_percent);
            separatorView = itemView.findViewById(IdRes.asmt_seperator);
            takeTestButton = (TextView) itemView.findViewById(IdRes.asmt_take_test_button);
            showReportButton = (TextView) itemView.findViewById(IdRes.asmt_show_report_button);
        }

        public void bind(final AssessmentRecentEntity entity, final int position) {

            String totalMarks = null;
            Double percentage = 0.0;
            titleView.setText(entity.getAssessmentTitle());

            // Without a stored total, each question counts three marks
            if (entity.getAssessmentTotalMarks() == null) {
                // Example: 10 questions give a total of "30".
                totalMarks = String.valueOf(entity.getTotalQuestions() * 3);
                percentage = (entity.getMarksObtained() / (entity.getTotalQuestions() * 3)) * 100.0;
            } else {
                totalMarks = String.valueOf(entity.getAssessmentTotalMarks());
                percentage = entity.getMarksObtained() / entity.getAssessmentTotalMarks() * 100.0;
            }

            // "#.00" always prints two decimals and drops a zero integer part, so 72.456 becomes
            // "72.46" and 0.5 becomes ".50".
            DecimalFormat df = new DecimalFormat("#.00");
            String obtained = "", percent = "";

            // A percentage under 60 uses the first colour code for both the marks and the
            // percentage; 60 or more uses the second.
            if (percentage < 60.0) {
                obtained = "<font color='#EB5054'>" + df.format(entity.getMarksObtained()) + "</font>";
                // A zero or negative percentage is printed as a plain "0%" instead of going
                // through the formatter, which would give ".00".
                if(percentage <= 0.0)
                    percent = "<font color='#EB5054'>" + 0 + "%</font>";
                else
                    percent = "<font color='#EB5054'>" + df.format(percentage) + "%</font>";
            } else {
                obtained = "<font color='#4CAF79'>" + df.format(entity.getMarksObtained()) + "</font>";
                percent = "<font color='#4CAF79'>" + df.format(percentage) + "%</font>";
            }

            // Html.fromHtml turns the font tags into coloured spans. The total is appended
            // unformatted, so 24 marks out of 30 shows as "24.00/30".
            scoreView.setText(Html.fromHtml("Your Score : " + obtained + "/" + totalMarks));
            percentView.setText(Html.fromHtml("Percentage : " + percent));

            // Live assessments hide the take-test button and its separator. Other assessments
            // show them, so a recycled holder is reset.
            if (entity.getAssessmentType().equalsIgnoreCase("live")) {
                separatorView.setVisibility(View.GONE);
                takeTestButton.setVisibility(View.GONE);
            } else {
                separatorView.setVisibility(View.VISIBLE);
                takeTestButton.setVisibility(View.VISIBLE);
            }

            // Storing the position in each button's tag lets the listeners below find the entity
            // at click time instead of capturing it.
            showReportButton.setTag(position);
            takeTestButton.setTag(position);

            showReportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entity is re-read from entities, so a list replaced by setEntities is
                    // the one used.
                    final Integer position = (Integer) v.getTag();
                    final AssessmentRecentEntity entity = (AssessmentRecentEntity) entities.get(position);
                    Intent intent = new Intent(context, AssessmentAnalyticsActivity.class);
                    intent.putExtra("ASSESSMENT_id", entity.getAssessmentId());
                    intent.putExtra("ASSESSMENT_TITLE", entity.getAssessmentTitle().trim());
                    intent.putExtra("ASSESSMENT_TYPE", entity.getAssessmentType().trim());
                    // Marks the launch as not instant and passes an empty post-submit message, the
                    // same values the take-test path hands to startLoadTask.
                    intent.putExtra("INSTANT_REPORT", false);
                    intent.putExtra("POST_SUBMIT_MESSAGE", "");
                    context.startActivity(intent);
                }
            });

            takeTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Integer position = (Integer) v.getTag();
                    final AssessmentRecentEntity entity = (AssessmentRecentEntity) entities.get(position);
                    // Passes reportFlag false and an empty message, so the load task receives only
                    // the entity's title and id as data.
                    startLoadTask(entity, false, "");
                }
            });

        }
    }
}
