/*
 * Keeps the visible app rows of one launcher list in case-insensitive label order and tells the
 * RecyclerView exactly which rows were inserted, removed, changed or moved. Search filtering moves
 * apps between the visible list and a hidden list instead of rebuilding, so add, remove, hideApp
 * and showApp keep both lists consistent, and lastSearch records the query the current split
 * reflects. Two apps count as one entry when package and class name match, which find,
 * checkIfAdded and updateApp rely on.
 */
package com.cybevia.home.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybevia.home.R;
import com.cybevia.home.handlers.L;
import com.cybevia.home.objects.Application;

import java.util.ArrayList;
import java.util.List;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {

    /**
     * Visible apps, kept sorted by label ignoring case; indexes here are adapter positions.
     */
    List<Application> applications;
    /**
     * Apps filtered out by the current query; showApp puts them back in sorted order.
     */
    List<Application> hiddenApplications;

    LayoutInflater inflater;

    int color;

    int layoutType = R.layout.fragment_applicationentry;

    /**
     * Always lowercase, and empty when nothing is filtered.
     */
    String lastSearch;

    public RecyclerAdapter(Context c, List<Application> applications, int color, int type){
        // A type of 0 keeps the default entry layout.
        if(type!=0){
            layoutType = type;
        }
        inflater = LayoutInflater.from(c);
        // Copies the list so later inserts and removals do not change the caller's list.
        this.applications = new ArrayList<>(applications);
        hiddenApplications = new ArrayList<>();
        this.color = color;
        lastSearch = "";
    }

    public void tempUpdate(List<Application> newApps) {
        L.i("Tempupdate called");
        // Replaces the visible list as given, without sorting it or touching the hidden apps or
        // lastSearch.
        applications = new ArrayList<>(newApps);
        notifyDataSetChanged();
    }

    public void setColor(int color){
        L.i("setColor called");
        if(this.color!=color){
            this.color = color;
            notifyDataSetChanged();
        }
    }

    public void hideApp(Application app){
        hiddenApplications.add(app);
        // Passes false so filtering does not log every removal.
        remove(app, false);
    }

    public void showApp(Application app){
        hiddenApplications.remove(app);
        // add skips the app if an entry with the same package and class is already visible.
        add(app, false);
    }

    /**
     * Incremental filter. A longer query only hides visible apps that stop matching, and a shorter
     * one only brings back hidden apps that match again. For example, "ca" then "cat" rechecks
     * just the visible list. A query that neither contains the last one nor lies within it, such
     * as "ca" then "no", first shows everything and then hides what does not match. An empty
     * query shows everything, and repeating the last query does nothing. Matching is a
     * case-insensitive substring test on the label.
     */
    public void search(String name){
        name = name.toLowerCase();
        if(!name.equals(lastSearch)){
            if(name.equals("")){
                resetApps();
            }
            else{
                L.i("Searching: " + name);
                // resetApps also clears lastSearch, so the length test below then takes the hiding
                // branch.
                if(!name.contains(lastSearch) && !lastSearch.contains(name)) resetApps();
                if(name.length() > lastSearch.length()){
                    // Hiding shifts the next app into index i, so only advance when nothing was hidden
                    int i = 0;
                    while(i < applications.size()){
                        if(!contains(applications.get(i), name)){
                            hideApp(applications.get(i));
                        }
                        else{
                            i++;
                        }
                    }
                }
                else{
                    // showApp removes the app from the hidden list and shifts the next one into
                    // index i, so i only advances past apps that still do not match.
                    int i = 0;
                    while(i < hiddenApplications.size()){
                        if(contains(hiddenApplications.get(i), name)){
                            showApp(hiddenApplications.get(i));
                        }
                        else{
                            i++;
                        }
                    }
                }
                lastSearch = name;
            }
        }
    }

    public void resetApps(){
        // showApp removes index 0 each pass, so the loop ends once every hidden app is visible
        // again.
        while(hiddenApplications.size() > 0){
            showApp(hiddenApplications.get(0));
        }
        lastSearch = "";
    }

    public boolean contains(Application application, String search){
        // search passes an already lowercased query, so both sides compare in lowercase.
        return application.getLabel().toLowerCase().contains(search);
    }

    public void updateApp(Application app){
        L.i("Updating app: " + app.getPackageName());
        if(0!=applications.size()) {
            int i = 0;
            // Stops at the first entry with the same package and class; if none matches, i reaches
            // the size and nothing changes.
            while(!compare(applications.get(i), app)){
                i++;
                if(i==applications.size()) break;
            }
            if(i<applications.size()){
                // Found
                updateApp(i, app);
            }
        }
    }

    /**
     * Moves the entry at position to app's sorted place. The place is computed after removal, so
     * it indexes the list without the app. Example: [Ant, Cat, Dog] with Cat renamed Eel at 1:
     * removal leaves [Ant, Dog], calculatePlace passes both and returns 2, giving [Ant, Dog, Eel]
     * and notifyItemMoved(1, 2).
     */
    public void updateApp(int position, Application app){
        // Redraw so the star appears
        notifyItemChanged(position);

        // Removing it from position
        applications.remove(position);

        // ...aaand add it to its new position
        int place = calculatePlace(app);
        applications.add(place, app);

        // Tell the list it moved
        notifyItemMoved(position, place);
    }

    public void add(Application app, boolean log){
        if(!checkIfAdded(app)){
            if(log) L.i("Adding app: " + app.getPackageName());
            int i = 0;
            if(applications.size() > 0){
                do{
                    // Advances past every label that app's label sorts after, so ties go before
                    // the existing entry. Example: adding "bee" to [Ant, Cat] passes Ant, stops at
                    // Cat and inserts at 1.
                    if(app.getLabel().compareToIgnoreCase(applications.get(i).getLabel()) > 0) i++;
                    else break;
                }while(i != applications.size());
            }
            applications.add(i, app);
            notifyItemInserted(i);
        }
    }

    public void remove(Application a, boolean log){
        if(log) L.i("Removing app: " + a.getPackageName());
        int i = find(a);
        if(i!=-1) remove(i);
    }

    public void reDraw(Application a){
        int i = find(a);
        // Only a visible entry is redrawn; a hidden app is not in this list.
        if(i!=-1) notifyItemChanged(i);
    }

    public void remove(int i){
        applications.remove(i);
        notifyItemRemoved(i);
    }

    public int find(Application a){
        // Returns -1 for an empty list or when no entry has the same package and class.
        if(applications.size()==0) return -1;
        int i = 0;
        while(!compare(applications.get(i),a)){
            i++;
            if(i==applications.size()) {
                i = -1;
                break;
            }
        }
        return i;
    }

    public boolean checkIfAdded(Application app){
        if (0 != applications.size()) {
            int i = 0;
            do {
                if (compare(applications.get(i), app)) {
                    return true;
                }
                i++;
            }while (i != applications.size());
        }
        return false;
    }


    /**
     * Identity ignores label and icon, so a renamed app still matches its old entry.
     */
    public boolean compare(Application app1, Application app2){
        if(app1.getPackageName().equals(app2.getPackageName()) && app1.getClassName().equals(app2.getClassName())) {
            return true;
        }
        else return false;
    }

    /**
     * Returns the first index whose label app's label does not sort after, ignoring case, or the
     * size when it sorts after all of them.
     */
    public int calculatePlace(Application app){
        int i = 0;
        if(0!=applications.size()) {
            while (app.getLabel().compareToIgnoreCase(applications.get(i).getLabel()) > 0) {
                i++;
                if (i == applications.size()) {
                    break;
                }
            }
        }
        return i;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(layoutType, parent, false);
        return new ViewHolder(v);
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        TextView mLabel;
        ImageView mIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            mIcon = (ImageView)itemView.findViewById(R.id.ivIcon);
            mLabel = (TextView)itemView.findViewById(R.id.tvLabel);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Application app = applications.get(position);

        holder.mLabel.setText(app.getLabel());
        holder.mIcon.setImageDrawable(app.getIcon());

        // Uses the adapter's current color, so setColor's full refresh recolors every bound row.
        holder.mLabel.setTextColor(color);
    }

    @Override
    public int getItemCount() {
        return applications == null ? 0 : applications.size();
    }

    public Application get(int position){
        return applications.get(position);
    }

    public List<Application> getAll(){
        // Returns the live visible list rather than a copy; hidden apps are not in it.
        return applications;
    }
}
