/*
 * Shows a list of Place rows in a RecyclerView and returns the tapped place to the calling
 * activity as its result. Each row splits the place name at commas into a title and a description,
 * shows a selection mark, and picks an icon from the PlaceType. highlightPlace marks a place id
 * for a one-time blue flash that appears the next time that row is bound, so callers must trigger
 * a rebind of the row. A tap may first request a map snapshot, then finishes the hosting activity
 * with the coordinates, the address and the snapshot URI.
 */
package app.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.messages.activities.MessageListActivity;

import java.util.ArrayList;
import java.util.List;

public class PlacesAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<Place> places;
    /**
     * Highlight state: highlightPlace sets all three together, and the first bind of the matching
     * row clears it, so each request flashes the row once.
     */
    private boolean highlightPending = false;
    private int highlightedPlaceId;
    private int highlightedPosition;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        // The second argument is the view type, which getItemViewType makes equal to the adapter
        // position.
        return PlacesAdapter.this.createPlaceViewHolder(parent, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates PlaceViewHolder instances.
        PlacesAdapter.this.bindPlace((PlaceViewHolder)holder, position);
    }

    /**
     * Basit Adapter uygulaması Context ve place koleksiyonunu alarak basitçe inşa edeceğimiz kısım*/
    public PlacesAdapter(Context context,ArrayList<Place> places){
        this.context=context;
        // Keeps the caller's list by reference, so later changes to it appear after the usual
        // notify calls.
        this.places=places;
    }

    /**
     * Satır görünümünü inflate ederek (parent'a eklemeden) oluşturduğumuz viewHolder*/
    public PlaceViewHolder createPlaceViewHolder(ViewGroup broadGroup, int position){
        // Inflates with attachToRoot false because RecyclerView attaches the row itself; the
        // parent is still passed so the row layout's layout parameters are applied.
        View dd= LayoutInflater.from(context).inflate(R.layout.row_map_places_list,broadGroup,false);
        PlaceViewHolder viewHolder= new PlaceViewHolder(dd);
        return viewHolder;
    }

    @Override
    public long getItemId(int position) {

        // Uses the place id as the item id, so a place whose id was never set gives 0.
        if (getPlaces().get(position).getPlaceId() != null)
            return getPlaces().get(position).getPlaceId();
        return 0;
    }

    /**
     * Oluşturmuş olduğumuz viewHolder içerisinde ne işlemler yapacağımız bu metot içerisinde belirleniyor*/
    public void bindPlace(final PlaceViewHolder holder,final int position){
        final Place place = places.get(position);
        // The name must contain at least one comma. For "Cafe, Main Street" the title is "Cafe"
        // and the description is "Main Street"; any parts after the second are not shown.
        holder.titleText.setText(place.getName().split(",")[0].trim());
        holder.descriptionText.setText(place.getName().split(",")[1].trim());
        if(place.isSelected()) //Adres seçilmişse işaretliyoruz.
            holder.pointIcon.setVisibility(View.VISIBLE);
        else
            holder.pointIcon.setVisibility(View.GONE);

        // Both the id and the remembered position must match, so another row bound with the same
        // id does not flash.
        if (place.getPlaceId().intValue() == highlightedPlaceId && highlightPending) {
            if (highlightedPosition == position) {
                highlightPending = false;
                // Resetting the id to a sentinel and clearing the flag keeps later rebinds from
                // flashing the row again.
                highlightedPlaceId = -9999;
                Drawable background = ContextCompat.getDrawable(context,R.drawable.background_selected_blue);
                holder.itemView.setBackground(background);
                // After 1000 ms the background is removed from this holder's view. The Handler
                // attaches to the binding thread, which is the main thread during RecyclerView
                // binds.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        holder.itemView.setBackground(null);
                    }
                }, 1000);
            }
        }

        // UNIVERSITY reuses the school icon and MARKETPLACE the mall icon. WATER, TOWN,
        // COMMUNITY_CENTRE and TOWN_HALL share the house icon, which is also the default.
        switch (place.getType()){
            case SCHOOL:
                holder.typeIcon.setImageResource(R.drawable.ic_places_school);
                break;
            case MOSQUE:
                holder.typeIcon.setImageResource(R.drawable.ic_places_mosque);
                break;
            case POLICE:
                holder.typeIcon.setImageResource(R.drawable.ic_places_police_24);
                break;
            case PARK:
                holder.typeIcon.setImageResource(R.drawable.ic_places_park_24);
                break;
            case RESTAURANT:
                holder.typeIcon.setImageResource(R.drawable.ic_places_restaurant_24);
                break;
            case HOSPITAL:
                holder.typeIcon.setImageResource(R.drawable.ic_places_hospital_24);
                break;
            case AIRPORT:
                holder.typeIcon.setImageResource(R.drawable.ic_places_airport_24);
                break;
            case BANK:
                holder.typeIcon.setImageResource(R.drawable.ic_places_bank_24);
                break;
            case UNIVERSITY:
                holder.typeIcon.setImageResource(R.drawable.ic_places_school);
                break;
            case STADIUM:
                holder.typeIcon.setImageResource(R.drawable.ic_places_stadium_24);
                break;
            case STATION:
                holder.typeIcon.setImageResource(R.drawable.ic_places_station_24);
                break;
            case MALL:
                holder.typeIcon.setImageResource(R.drawable.ic_places_mall_24);
                break;
            case WATER:
                holder.typeIcon.setImageResource(R.drawable.ic_places_house);
                break;
            case FUEL:
                holder.typeIcon.setImageResource(R.drawable.ic_places_fuel_24);
                break;
            case TOWN:
                holder.typeIcon.setImageResource(R.drawable.ic_places_house);
                break;
            case COMMUNITY_CENTRE:
                holder.typeIcon.setImageResource(R.drawable.ic_places_house);
                break;
            case MARKETPLACE:
                holder.typeIcon.setImageResource(R.drawable.ic_places_mall_24);
                break;
            case POST_OFFICE:
                holder.typeIcon.setImageResource(R.drawable.ic_places_post_office_24);
                break;
            case TOWN_HALL:
                holder.typeIcon.setImageResource(R.drawable.ic_places_house);
                break;
            case HOTEL:
                holder.typeIcon.setImageResource(R.drawable.ic_places_hotel_24);
                break;
            default:
                holder.typeIcon.setImageResource(R.drawable.ic_places_house);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Online taps wait for the snapshot URI before returning; offline taps return at
                // once with an empty mapuri. Both paths send the coordinates as strings and the
                // full place name as the address, and both need context to be an Activity.
                if (NetworkUtils.isOnline(context)) {
                    MapSnapshotter.captureSnapshotUri(place.getLatitude(), place.getLongitude(), LocationHelper.minDistance, new MapSnapshotter.UriCallback() {
                        @Override
                        public void onUriReady(Uri uri) {
                            Intent result = new Intent(context, MessageListActivity.class);
                            result.putExtra("latitude", String.valueOf(place.getLatitude()));
                            result.putExtra("longitude", String.valueOf(place.getLongitude()));
                            result.putExtra("address", place.getName());
                            result.putExtra("mapuri", uri.toString());
                            ((Activity)context).setResult(Activity.RESULT_OK, result);
                            ((Activity)context).finish();
                        }
                    });
                }
                else{
                    Intent result = new Intent(context, MessageListActivity.class);
                    result.putExtra("latitude", String.valueOf(place.getLatitude()));
                    result.putExtra("longitude", String.valueOf(place.getLongitude()));
                    result.putExtra("address", place.getName());
                    result.putExtra("mapuri", "");
                    ((Activity)context).setResult(Activity.RESULT_OK, result);
                    ((Activity)context).finish();
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return places.size();
    }

    /**
     * The count follows the shared places list, so this only has to exist for callers that set it.
     */
    public void setItemCount(int itemCount) {
    }

    /**
     * Holds the four row views, looked up once when the row is inflated.
     */
    public class PlaceViewHolder extends RecyclerView.ViewHolder{
        public ImageView typeIcon;
        public TextView titleText;
        public TextView descriptionText;
        public ImageView pointIcon;

        public PlaceViewHolder(View itemView) {
            super(itemView);
            typeIcon = (ImageView) itemView.findViewById(R.id.addressIcon);
            titleText = (TextView) itemView.findViewById(R.id.addressTitle);
            descriptionText = (TextView) itemView.findViewById(R.id.addressDescription);
            pointIcon = (ImageView) itemView.findViewById(R.id.addressPointIcon);
        }
    }

    /**
     * Returns the backing list itself when it has items and otherwise a new empty list. Adding to
     * the result therefore changes the adapter only when the list was already non-empty.
     */
    public List<Place> getPlaces(){
        List<Place> place= new ArrayList<>();
        if (places!=null && places.size()!=0)
            return places;
        return place;
    }

    /**
     * Scans the list in order and returns the first index whose place id matches, or -1 when none
     * matches or the list is empty.
     */
    public int findPositionById(int placeId){
        int position = -1;
        List<Place> pList = getPlaces();
        for (int i=0; i<pList.size();i++){
            if (pList.get(i).getPlaceId().intValue()==placeId){
                position = i;
                break;
            }
        }

        return position;
    }

    public void highlightPlace(int placeId){

        // Nothing is redrawn here. If the id is not in the list, the position is -1, no row ever
        // matches, and the flag stays set until the next call.
        highlightedPosition = findPositionById(placeId);
        highlightedPlaceId = placeId;
        highlightPending = true;
    }

    @Override
    public int getItemViewType(int position) {
        // A separate view type for each position means RecyclerView reuses a holder only for the
        // same position.
        return position;
    }
}
