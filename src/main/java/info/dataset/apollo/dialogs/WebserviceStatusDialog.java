/*
 * Shows, in an untitled dialog activity, the connection state of the web service, the device and
 * the user, taken from an ApolloWSStatusInfo passed as an intent extra. Each state is mapped to a
 * label and a system presence icon, and the device ID is shown beside them. Without the extra
 * every row keeps its default label and the invisible icon. The configuration button opens the web
 * service section of the settings and closes the dialog only when that succeeds.
 */
package info.dataset.apollo.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import info.dataset.apollo.R;
import info.dataset.apolloapi.app.ApolloConfiguration;
import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSStatusInfo;
import info.dataset.commonlib.cl_ViewUtils;

public class WebserviceStatusDialog extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView; Android throws if a window feature
        // is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_server_status);

        // These defaults stay on screen when there is no status extra, or when a field holds a
        // value that none of the checks below match.
        String svcStatus = "Sconosciuto", devStatus = "Sconosciuto", usrStatus = "Non disponibili";
        ApolloWSStatusInfo mWebServiceStatus = null;

        final Intent i = getIntent();
        if (i != null) {
            mWebServiceStatus = i.getParcelableExtra(ApolloWSStatusInfo.EXTRA_STATUS_INFO);
        }

        // The invisible presence icon stands for an unknown state, matching the default labels.
        int svcImage = android.R.drawable.presence_invisible,
                deviceImage = android.R.drawable.presence_invisible,
                userImage = android.R.drawable.presence_invisible;

        // The checks are separate ifs, not else-if; each field holds one value, so at most one
        // branch per group changes its label and icon.
        if (mWebServiceStatus != null) {
            if (mWebServiceStatus.ServiceStatus == ApolloWS.ServiceStatus.Success) {
                svcStatus = "Connesso (on-line)";
                svcImage = android.R.drawable.presence_online;
            }
            if (mWebServiceStatus.ServiceStatus == ApolloWS.ServiceStatus.ErrorInWebService) {
                svcStatus = "Connesso (errore)";
                svcImage = android.R.drawable.stat_notify_error;
            }
            if (mWebServiceStatus.ServiceStatus == ApolloWS.ServiceStatus.Error) {
                svcStatus = "Non Connesso (off-line)";
                svcImage = android.R.drawable.presence_offline;
            }

            // A device status that is neither Disabled nor Enabled keeps "Sconosciuto" and the
            // invisible icon.
            if (mWebServiceStatus.DeviceStatus == ApolloWS.DeviceStatus.Disabled) {
                devStatus = "Non Abilitato";
                deviceImage = android.R.drawable.presence_busy;
            }
            if (mWebServiceStatus.DeviceStatus == ApolloWS.DeviceStatus.Enabled) {
                devStatus = "Abilitato";
                deviceImage = android.R.drawable.presence_online;
            }

            // A user status other than Valid or Invalid leaves "Non disponibili" shown.
            if (mWebServiceStatus.UserStatus == ApolloWS.UserStatus.Valid) {
                usrStatus = "Autenticato";
                userImage = android.R.drawable.presence_online;
            }
            if (mWebServiceStatus.UserStatus == ApolloWS.UserStatus.Invalid) {
                usrStatus = "Autenticazione Fallita";
                userImage = android.R.drawable.presence_busy;
            }
        }


        ((ImageView) findViewById(R.id.img_ws_status)).setImageResource(svcImage);
        cl_ViewUtils.setViewValue(findViewById(R.id.txt_ws_status), svcStatus);

        ((ImageView) findViewById(R.id.img_ws_device_status)).setImageResource(deviceImage);
        cl_ViewUtils.setViewValue(findViewById(R.id.txt_device_status), devStatus);
        // The device ID comes from ApolloWS directly, not from the intent, so it is shown even
        // when no status extra was passed.
        cl_ViewUtils.setViewValue(findViewById(R.id.txt_device_id), ApolloWS.getDeviceID());

        ((ImageView) findViewById(R.id.img_ws_user_status)).setImageResource(userImage);
        cl_ViewUtils.setViewValue(findViewById(R.id.txt_user_status), usrStatus);


        findViewById(R.id.bt_config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes only when Show reports success; otherwise it stays open and a
                // toast tells the user the action failed.
                if (ApolloConfiguration.Show(WebserviceStatusDialog.this,
                        ApolloConfiguration.EXTRA_SECTION_WEBSERVICE)) {
                    finish();
                } else {
                    Toast.makeText(WebserviceStatusDialog.this, "Impossibile completare l'azione", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
