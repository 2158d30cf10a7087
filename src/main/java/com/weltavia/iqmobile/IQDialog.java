/*
 * Shows one of two camera dialogs, picked by a type string matched against string resources: one
 * registers a 360 camera by serial number, the other lists registered cameras for toggling and
 * deletion. Type and layout travel in the fragment arguments so onCreateView can rebuild from them
 * after recreation. Registration goes through IQ360Process and stores the result in AppSettings;
 * the manage view hands the stored camera array to IQDialogDataAdapter, which edits it in place,
 * and saving writes that same array back.
 */
package com.weltavia.iqmobile;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.iq3dviewer.iq360.IQ360Process;
import com.weltavia.iqmobile.core.GenericCallBackHandler;
import com.weltavia.iqmobile.settings.AppSettings;

import org.json.JSONArray;
import org.json.JSONObject;

public class IQDialog extends DialogFragment {
    private static final String TAG = IQDialog.class.getSimpleName();
    private String type;

    private int layoutId;

    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    // The framework recreates the dialog (on rotation or a restored process) with this one; type
    // and layout come back from the arguments.
    public IQDialog() {
    }

    public IQDialog(String type, int layoutId, RecyclerView.Adapter adapter, RecyclerView.LayoutManager layoutManager) {
        this.type = type;
        this.layoutId = layoutId;
        this.adapter = adapter;
        this.layoutManager = layoutManager;
        // Only type and layoutId go into the arguments; the adapter and layout manager sit in
        // fields alone and are not restored after recreation.
        Bundle arguments = new Bundle();
        arguments.putString("type", type);
        arguments.putInt("layoutId", layoutId);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are required: both fields are reloaded from them on every view creation,
        // whichever constructor was used.
        type = getArguments().getString("type");
        layoutId = getArguments().getInt("layoutId");
        View view = inflater.inflate(layoutId, container, false);

        // Comparison ignores case; a type matching neither resource still inflates its layout but
        // wires no controls.
        if (type.equalsIgnoreCase(getString(R.string.register_camera))) {
            setUpRegisterCameraControls(view);
        } else if (type.equalsIgnoreCase(getString(R.string.manage_camera))) {
            setUpManagerCameraControls(view);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart because the dialog window exists by then; width fills the screen and
        // height fits the content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void setUpRegisterCameraControls(View view) {
        ImageView closeButton = (ImageView) view.findViewById(R.id.close);
        EditText editText = (EditText) view.findViewById(R.id.serial_no);

        Button b_register_camera = (Button) view.findViewById(R.id.register_camera);
        ImageView iv_use_password = (ImageView) view.findViewById(R.id.use_password);
        EditText ed_password = (EditText) view.findViewById(R.id.password);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        editText.addTextChangedListener(new TextValidator(editText) {
            @Override
            public void validate(TextView textView, String text) {
                // Accepts only 10 or more letters, digits, '.', '?' or spaces; e.g. "ABC123" (6
                // characters) or "ABC-123456" (has a hyphen) keep the button disabled.
                if (text.length() < 10 || !text.matches("[a-zA-Z0-9.? ]*")) {

                    b_register_camera.setEnabled(false);
                } else {
                    b_register_camera.setEnabled(true);
                    // The listener is replaced on every valid edit so it captures the latest text;
                    // while disabled the button keeps the last valid listener.
                    b_register_camera.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            IQ360Process.getInstance(IQMobile.appMobile).registerCamera(text, new GenericCallBackHandler() {
                                @Override
                                public void onSuccess(JSONObject result) {
                                    // Failure is only logged, and the dialog stays open on either
                                    // outcome.
                                    AppSettings.getInstance().addOrUpdate360CameraInfo(result);
                                    Log.d(TAG, "camera registered successful!!");
                                }

                                @Override
                                public void onFailed(Throwable error) {
                                    Log.d(TAG, "camera register error!!");
                                }
                            });
                        }
                    });
                }
            }

        });

        iv_use_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Revealing the password field hides its own trigger icon, so this can run only
                // once per view.
                iv_use_password.setVisibility(View.GONE);
                ed_password.setEnabled(true);
                ed_password.setHint("Enter Password");
                ed_password.setBackgroundResource(R.color.white);
            }
        });
    }

    private void setUpManagerCameraControls(View view) {
        Button btn_save_modified_camera_info = view.findViewById(R.id.btn_save_modified_camera_info);
        // Save stays disabled until the adapter reports the first edit.
        btn_save_modified_camera_info.setEnabled(false);

        ImageButton closeButton = (ImageButton) view.findViewById(R.id.ib_close_manage_view);
        JSONArray registeredCameraInfoArray = AppSettings.getInstance().getAllRegistered360CameraInfo();


        RecyclerView recyclerViewCameraList = (RecyclerView) view.findViewById(R.id.camera_list);
        recyclerViewCameraList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The adapter gets the same array instance that save later writes back, so its in-place
        // edits are what get saved.
        recyclerViewCameraList.setAdapter(new IQDialogDataAdapter(registeredCameraInfoArray, new OnUserModifiedRegisteredCameraInfoCallBack() {
            @Override
            public void onUserModifiedRegisteredCameraInfo() {
                btn_save_modified_camera_info.setEnabled(true);
                btn_save_modified_camera_info.setBackgroundTintList(ColorStateList.valueOf(getContext().getResources().getColor(R.color.waypoint_dark_green)));
                btn_save_modified_camera_info.setTextColor(getContext().getColor(R.color.white));
            }
        }));

        btn_save_modified_camera_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppSettings.getInstance().updateModifiedRegisteredCameraInfo(registeredCameraInfoArray);
                dismiss();
            }
        });


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing this way skips the save call.
                dismiss();
            }
        });

    }

    public enum IQDialogTypes {
        UNDEFINED,
        REGISTER_CAMERA,
        MANAGE_CAMERA;
    }

    /**
     * Only afterTextChanged forwards, reading the full text from the watched view rather than from
     * the Editable argument.
     */
    public abstract class TextValidator implements TextWatcher {
        private final TextView textView;

        public TextValidator(TextView textView) {
            this.textView = textView;
        }

        public abstract void validate(TextView textView, String text);

        @Override
        final public void afterTextChanged(Editable s) {
            String text = textView.getText().toString();
            validate(textView, text);
        }

        @Override
        final public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* Don't care */ }

        @Override
        final public void onTextChanged(CharSequence s, int start, int before, int count) { /* Don't care */ }

    }

    /**
     * Fired by the adapter after each toggle or delete.
     */
    public interface OnUserModifiedRegisteredCameraInfoCallBack {
        void onUserModifiedRegisteredCameraInfo();
    }
}
