/*
 * Shows a dialog with a parameter form built at runtime from layout XML, fills it with the given
 * parameter values, and returns the edited values to the target fragment. newInstance stores the
 * XML and the parameter list in the arguments. onCreateDialog calls onCreateView, which builds the
 * view once: it copies the parameters, inflates the layout and writes each value into the views
 * tagged "par_" plus its name. bindParams reads those views back into the copied list before the
 * state is saved and before the Apply result is sent.
 */
package info.dataset.apollo.custom_query;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import info.dataset.apollo.dynlayouts.DynamicLayoutInflator;
import info.dataset.commonlib.cl_ViewUtils;

import java.util.ArrayList;

public class CustomQueryParamsFragment extends DialogFragment {

	/**
	 * One key serves three places: the arguments, the saved state and the extra in the result
	 * Intent.
	 */
	public static final String ARGS_PARAMS = "params";
	private static final String ARGS_XML_PARAMS_LAYOUT = "params_layout";

	/**
	 * A working copy of the parameters, not the caller's objects; the views edit it and bindParams
	 * writes into it.
	 */
	private ArrayList<CustomQueryParameter> mSqlParams;
	private LinearLayout mSqlParamsView;


	/**
	 * Factory method
	 * @param xmlParamsLayout input layout xml
	 * @param sqlParams list of data-bind parameters
	 * @return a new instance of CustomQueryParamsFragment
	 */
	public static CustomQueryParamsFragment newInstance(@NonNull String xmlParamsLayout, @NonNull ArrayList<CustomQueryParameter> sqlParams){
		CustomQueryParamsFragment Result = new CustomQueryParamsFragment();
		Bundle args = new Bundle();
		args.putString(ARGS_XML_PARAMS_LAYOUT, xmlParamsLayout);
		args.putParcelableArrayList(ARGS_PARAMS, sqlParams);
		Result.setArguments(args);
		return Result;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // The values on screen are read back before saving, so a recreated dialog shows the user's
	    // edits rather than the original arguments.
	    bindParams();
	    outState.putParcelableArrayList(ARGS_PARAMS, mSqlParams);
	}
	
	/**
	 * Displays this DialogFragment
	 * @param activity the activity hosting the dialog
	 */
	public void showDialog(FragmentActivity activity) {
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		// Any dialog already shown under this tag is removed first. Adding the transaction to the
		// back stack lets Back pop it.
		Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("query_param_dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack("query_param_dialog");
		this.show(ft, "query_param_dialog");
	}

	/**
	 * Sets input sql params
	 * 
	 * @param params list of data-bind parameters
	 */

	protected void setSqlParams(ArrayList<CustomQueryParameter> params) {
		// Each parameter is rebuilt with only its name and value, so edits in the form never
		// change the objects held in the arguments.
		mSqlParams = new ArrayList<>();
		for (CustomQueryParameter p : params){
			CustomQueryParameter pNew = new CustomQueryParameter(p.getParamName());
			pNew.setParamValue(p.getParamValue());
			mSqlParams.add(pNew);
		}
	}
	
	/**
	 * Overrides onCreateDialog returns a AlertDialog filled with data-bind parameters (depending on caller)
	 */
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle("Filtro di ricerca");
		// onCreateView is called directly with a null container. Its cached view becomes the
		// alert's content.
		b.setView(onCreateView(getActivity().getLayoutInflater(), null, savedInstanceState));
		b.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
		b.setPositiveButton("Applica", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The edited values are bound first so the Intent carries them. With no target
				// fragment, Apply only closes the dialog.
				bindParams();
				if (getTargetFragment() != null) {
					Intent i = new Intent();
					i.putParcelableArrayListExtra(ARGS_PARAMS, mSqlParams);
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
				}
				dismiss();
			}
		});
		return b.create();
	}

	/**
	 * Links Sql Parameters with UI View Control
	 */
	private void bindParams() {
		for (CustomQueryParameter p : mSqlParams){
			// Key parameters are not read from the form and keep their current value. Reading
			// takes only the first view with the tag, while filling writes to every matching view.
			if (!p.isParamKey()) {
				View paramView = mSqlParamsView.findViewWithTag("par_" + p.getParamName());
				p.setParamValue(cl_ViewUtils.getViewValue(paramView));
			}
		}
	}
	

	/**
	 * Returns the DialogFragment's inner view
	 */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The view and the parameter copy are built once per instance, and later calls return the
		// same view.
		if (mSqlParamsView == null) {
			mSqlParamsView = new LinearLayout(getActivity());
			mSqlParamsView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			mSqlParamsView.setPadding(20, 10, 10, 10);
			Bundle args = getArguments();
			if (args != null) {
				String xmlParamsLayout = args.getString(ARGS_XML_PARAMS_LAYOUT);
				// Load Parameters and fill CustomQueryParams object
				
				if (savedInstanceState == null){
					ArrayList<CustomQueryParameter> pList = args.getParcelableArrayList(ARGS_PARAMS);
					setSqlParams(pList);
				} else {
					ArrayList<CustomQueryParameter> pList = savedInstanceState.getParcelableArrayList(ARGS_PARAMS);
					setSqlParams(pList);					
				}
				
				// Create View
				DynamicLayoutInflator.inflate(getActivity(), xmlParamsLayout, mSqlParamsView, null);
				// Fill views
				for (CustomQueryParameter p : mSqlParams){
					ArrayList<View> paramViews = new ArrayList<>();
					// For example, a parameter named "from" fills every view tagged "par_from"
					// with its value.
					cl_ViewUtils.findViewsWithTag(paramViews, "par_" + p.getParamName(), mSqlParamsView);
					for (View paramView : paramViews) {
						cl_ViewUtils.setViewValue(paramView, p.getParamValue());
					}
				}
			}
		}
		return mSqlParamsView;
    }
}
