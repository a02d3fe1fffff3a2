/*
 * Turns the market's three billing broadcasts into commands for BillingService and starts that
 * service with them. An in-app notification becomes a GET_PURCHASE_INFORMATION command carrying
 * its notification id. A purchase state change and a response code keep their action and carry
 * their extras across.
 */
package com.melnemex.games.thevoltbrothers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the market's broadcasts and hands each to BillingService, which the system starts for it.
 */
public class BillingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Intent command = new Intent(context, BillingService.class);
		if (BillingConstants.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			command.setAction(action);
			command.putExtra(BillingConstants.INAPP_SIGNED_DATA, intent.getStringExtra(BillingConstants.INAPP_SIGNED_DATA));
			command.putExtra(BillingConstants.INAPP_SIGNATURE, intent.getStringExtra(BillingConstants.INAPP_SIGNATURE));
		} else if (BillingConstants.ACTION_IN_APP_NOTIFY.equals(action)) {
			command.setAction(BillingConstants.ACTION_GET_PURCHASE_INFORMATION);
			command.putExtra(BillingConstants.NOTIFICATION_ID, intent.getStringExtra(BillingConstants.NOTIFICATION_ID));
		} else if (BillingConstants.ACTION_RESPONSE_CODE.equals(action)) {
			command.setAction(action);
			// A missing request id reads as -1 and a missing response code as RESULT_ERROR's
			// ordinal, so the service always gets both extras.
			command.putExtra(BillingConstants.INAPP_REQUEST_ID, intent.getLongExtra(BillingConstants.INAPP_REQUEST_ID, -1));
			command.putExtra(BillingConstants.INAPP_RESPONSE_CODE,
					intent.getIntExtra(BillingConstants.INAPP_RESPONSE_CODE, BillingConstants.ResponseCode.RESULT_ERROR.ordinal()));
		} else {
			// Any other action returns before startService, so nothing is started for it.
			return;
		}
		context.startService(command);
	}
}
