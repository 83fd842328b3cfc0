/*
 * Binds a list of topic results to cards, each showing the topic's title and one formatted line of
 * figures. The list is held by reference, and no method here changes or reloads it, so a change
 * made by the list's owner needs that owner's notify call to show.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.entities.AssessmentGoalsEntity;

import java.util.ArrayList;

import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;

/** The topics (goals) of a quiz attempt on its analytics page: each card shows the topic's marks and its questions' results. */
public class AssessmentGoalsAdapter extends RecyclerView.Adapter<AssessmentGoalsAdapter.GoalViewHolder> {

    private final ArrayList<AssessmentGoalsEntity> goals;

    public AssessmentGoalsAdapter(ArrayList<AssessmentGoalsEntity> goals) {
        this.goals = goals;
    }

    @Override
    public int getItemCount() {
        return goals.size();
    }

    @Override
    public GoalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GoalViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.assessment_goal_item, parent, false));
    }

    @Override
    public void onBindViewHolder(GoalViewHolder holder, int position) {
        AssessmentGoalsEntity goal = goals.get(position);
        holder.title.setText(goal.getGoalTitle());
        // The five figures fill the goal_figures string in this order: marks obtained, total
        // marks, correct, incorrect and skipped; e.g. 7, 10, 3, 1, 1 fill its placeholders in that
        // order.
        holder.figures.setText(holder.itemView.getContext().getString(StringRes.goal_figures, goal.getMarksObtained(), goal.getTotalMarks(),
                goal.getCorrectQuestions(), goal.getIncorrectQuestions(), goal.getSkipped()));
    }

    static class GoalViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView figures;

        GoalViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(IdRes.goal_title);
            figures = itemView.findViewById(IdRes.goal_figures);
        }
    }
}
