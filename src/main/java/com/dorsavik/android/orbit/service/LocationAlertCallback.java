/*
 * Turns a location fix into a protect alert for one device. From the account's contacts it
 * collects the confirmed ones whose message types match the alert type, then builds a MapTagBean
 * with a title and a message naming them. It then geocodes the first reported location and
 * continues in LocationGeocodeResult, which calls the service's sendProtectAlert. Yellow and
 * check-in alerts with no matching contact stop early by posting an EVENT_PROTECT_ALERT event with
 * null data, while a red alert goes on with a fixed fallback name.
 */
package com.dorsavik.android.orbit.service;

import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.location.LocationResult;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.model.ContactsBean;
import com.dorsavik.android.orbit.model.MapTagBean;
import com.dorsavik.android.orbit.utility.GeocoderHelper;
import com.dorsavik.android.orbit.utility.LocationHelper;
import com.dorsavik.android.orbit.utility.MessageEvent;

import org.greenrobot.eventbus.EventBus;

class LocationAlertCallback implements LocationHelper.LocationResultListener {

    final String alertType;
    final int position;
    final BleProfileService service;
    LocationAlertCallback(BleProfileService mService, String mAlertType, int mPosition) {
        super();
        this.service = mService;
        this.alertType = mAlertType;
        this.position = mPosition;
    }
    @Override
    public void onLocationResult(LocationResult locationResult){
        MapTagBean mapTagBean = new MapTagBean();
        StringBuilder contacts = new StringBuilder();
        String contact = "";
        // These checks guard each step down to the contact list; if any fails, the builder stays
        // empty and the empty-contact rule below applies.
        if(service.getMyEmailIDInfo() != null && service.getMyEmailIDInfo().getiDInfo() != null
                && service.getMyEmailIDInfo().getiDInfo().getContacts() != null &&
                service.getMyEmailIDInfo().getiDInfo().getContacts().size() > 0){
            for(ContactsBean bean : service.getMyEmailIDInfo().getiDInfo().getContacts()){
                // Only contacts with a confirmed flag of 1 count. Each message type entry equal to
                // the alert type's string resource appends the name once, so a name can appear
                // once per matching entry.
                if (bean.getConfirmedFlag() == 1) {
                    for (String type : bean.getMessageType()) {
                        // Alert types other than these three match no contact.
                        if (alertType.equals("EVENT_PROTECT_YELLOW_ALERT")) {
                            if (type.equals(service.getString(R.string.protect_7))) {
                                contacts.append(";");
                                contacts.append(bean.getName());
                            }
                        } else if (alertType.equals("EVENT_PROTECT_CHECK_IN_ALERT")) {
                            if (type.equals(service.getString(R.string.protect_6))) {
                                contacts.append(";");
                                contacts.append(bean.getName());
                            }
                        } else if (alertType.equals("EVENT_PROTECT_RED_ALERT")) {
                            if (type.equals(service.getString(R.string.protect_8))) {
                                contacts.append(";");
                                contacts.append(bean.getName());
                            }
                        }
                    }
                }
            }
        }
        contact = contacts.toString();
        if(!TextUtils.isEmpty(contact)){
            // Every name was prefixed with a semicolon, so removing the first one turns, for
            // example, ";Ann;Bob" into "Ann;Bob".
            contact = contact.replaceFirst(";","");
        }else{
            // Without a contact, only a red alert goes on; the other types notify listeners with
            // null data and never reach geocoding.
            if(TextUtils.isEmpty(contact) && !alertType.equals("EVENT_PROTECT_RED_ALERT")){
                MessageEvent event = new MessageEvent();
                event.setRequest("EVENT_PROTECT_ALERT");
                event.setData(null);
                EventBus.getDefault().post(event);
                return;
            }else{
                // Fallback name used in the message for a red alert that has no matching contact.
                contact = "Noonlight";
            }
        }
        mapTagBean.messge = service.getString(R.string.protect_100) + contact;
        // For an alert type outside these three, the title is left unset.
        if(alertType.equals("EVENT_PROTECT_YELLOW_ALERT")){
            mapTagBean.title = service.getString(R.string.protect_7);
        }else if(alertType.equals("EVENT_PROTECT_CHECK_IN_ALERT")){
            mapTagBean.title = service.getString(R.string.protect_6);
        }else if(alertType.equals("EVENT_PROTECT_RED_ALERT")){
            mapTagBean.title = service.getString(R.string.protect_8);
        }
        mapTagBean.type = alertType;
        // Only the first location in the result is used.
        Location location = locationResult.getLocations().get(0);
        if (location != null) {
            // A new GeocoderHelper replaces the service's previous one on each fix; the alert
            // continues from LocationGeocodeResult.onSucess once an address is reported.
            service.geocoderHelper = new GeocoderHelper(service.context);
            service.geocoderHelper.addGeocoderTasks(location.getLatitude(), location.getLongitude(),
                    new LocationGeocodeResult(this, location, mapTagBean));
        }
    }
}
