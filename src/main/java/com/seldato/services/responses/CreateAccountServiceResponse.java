/*
 * Callback pair for account creation: the create result arrives with a data map, and validation
 * arrives with a list of field errors.
 */
package com.seldato.services.responses;

import com.seldato.client.createAccount.AccountInfoError;

import java.util.ArrayList;
import java.util.Map;

public interface CreateAccountServiceResponse {
	public void onCreateAccountTaskComplete(String status, Map<String, Object> data);

	public void onValidationTaskComplete(String status, ArrayList<AccountInfoError> errors);
}
