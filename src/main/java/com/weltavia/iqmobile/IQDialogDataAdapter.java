/*
 * Lists registered 360 cameras from a JSON array, one row per entry, showing its deviceId and an
 * active marker tinted green or grey. Row buttons toggle which camera is active or delete the
 * camera, editing the caller's array directly. Every row is then rebound and the dialog is told
 * through its callback so the save button can be enabled.
 */
package com.weltavia.iqmobile;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weltavia.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IQDialogDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<IQDialogItem> dialogItems = new ArrayList<>();
    private IQDialog.OnUserModifiedRegisteredCameraInfoCallBack onUserModifiedRegisteredCameraInfoCallBack;
    private JSONArray mRegistered360CameraInfoArray;

    public IQDialogDataAdapter(JSONArray mRegistered360CameraInfoArray, IQDialog.OnUserModifiedRegisteredCameraInfoCallBack onUserModifiedRegisteredCameraInfoCallBack) {
        this.mRegistered360CameraInfoArray = mRegistered360CameraInfoArray;
        this.onUserModifiedRegisteredCameraInfoCallBack = onUserModifiedRegisteredCameraInfoCallBack;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout resource id returned by getItemViewType, so it is inflated
        // directly.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        return new IQDialogDataAdapter.ManageCameraViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ManageCameraViewHolder viewHolder = null;
        viewHolder = (ManageCameraViewHolder) holder;


        try {
            JSONObject jsonObject = mRegistered360CameraInfoArray.optJSONObject(position);
            // Entries need deviceId and isActive; a missing key throws, is printed, and leaves the
            // rest of the row as the recycled holder had it.
            String handle = jsonObject.getString("deviceId");
            viewHolder.tv_camera_id.setText(handle);
            // The tag holds the entry object itself, so clicks edit the same object stored in the
            // array.
            viewHolder.ib_edit_camera_info.setTag(mRegistered360CameraInfoArray.get(position));
            boolean isActive = jsonObject.getBoolean("isActive");
            // Both states use the same check-mark image; only the tint differs.
            if (isActive) {
                viewHolder.ib_edit_camera_info.setImageResource(R.drawable.check_mark_green);
                viewHolder.ib_edit_camera_info.setImageTintList(ColorStateList.valueOf(viewHolder.ib_edit_camera_info.getContext().getResources().getColor(R.color.waypoint_dark_green)));
                viewHolder.ib_edit_camera_info.setBackgroundTintList(ColorStateList.valueOf(viewHolder.ib_edit_camera_info.getContext().getResources().getColor(R.color.waypoint_dark_green)));


            } else {
                viewHolder.ib_edit_camera_info.setImageResource(R.drawable.check_mark_green);
                viewHolder.ib_edit_camera_info.setImageTintList(ColorStateList.valueOf(viewHolder.ib_edit_camera_info.getContext().getResources().getColor(R.color.light_grey)));
                viewHolder.ib_edit_camera_info.setBackgroundTintList(ColorStateList.valueOf(viewHolder.ib_edit_camera_info.getContext().getResources().getColor(R.color.light_grey)));

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Read live from the array, so removals show at the next rebind.
        return mRegistered360CameraInfoArray.length();
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.manage_theta_camera_item_view;
    }

    private class ManageCameraViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tv_camera_id;
        private ImageButton ib_edit_camera_info, ib_delete_registered_camera_info;

        public ManageCameraViewHolder(View itemView) {
            super(itemView);
            tv_camera_id = itemView.findViewById(R.id.tv_camera_id);
            ib_edit_camera_info = itemView.findViewById(R.id.ib_edit_camera_info);
            ib_delete_registered_camera_info = itemView.findViewById(R.id.ib_delete_registered_camera_info);
            ib_edit_camera_info.setOnClickListener(this);
            ib_delete_registered_camera_info.setOnClickListener(this);
        }


        @Override
        public void onClick(View view) {
            // Read at click time so it matches the row after earlier deletions shifted positions.
            int position = getAdapterPosition();
            if (view.getId() == R.id.ib_edit_camera_info) {
                try {
                    JSONObject jsonObject = (JSONObject) view.getTag();
                    boolean isActive = jsonObject.getBoolean("isActive");
                    // Clicking an active camera just deactivates it, leaving none active; clicking
                    // an inactive one clears every entry first. E.g. with A active, clicking B
                    // leaves A false and B true.
                    if (isActive) {
                        jsonObject.put("isActive", false);
                    } else {
                        // only one camera can be active at a time
                        for (int i = 0; i < mRegistered360CameraInfoArray.length(); i++) {
                            mRegistered360CameraInfoArray.getJSONObject(i).put("isActive", false);
                        }
                        jsonObject.put("isActive", true);
                    }

                    // Writes back the same object already at this index.
                    mRegistered360CameraInfoArray.put(position, jsonObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (view.getId() == R.id.ib_delete_registered_camera_info) {
                // Removes by current adapter position; later entries shift down by one.
                mRegistered360CameraInfoArray.remove(position);
            }
            // Full rebind because a toggle can change other rows' tints; the callback then fires
            // for both button kinds.
            notifyDataSetChanged();
            onUserModifiedRegisteredCameraInfoCallBack.onUserModifiedRegisteredCameraInfo();

        }
    }

    public enum IQDialogTypes {
        UNDEFINED,
        MANAGE_CAMERA;
    }
}
