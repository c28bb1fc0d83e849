/*
 * Shows a camera view that decodes one barcode, hands its text back in an Intent under
 * SCAN_RESULT, and then leaves the screen. barcodeView is set in onCreateView, decoding is armed
 * in onViewCreated, and the camera follows the fragment's resume and pause, so onCreateView must
 * run before the others.
 */
package de.rendavia.mticket.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.common.LogCat;
import de.tickeos.mobile.android.R;

import java.util.List;

public class BarcodeScannerFragment extends BaseFragment {

	public static final String SCAN_RESULT = BarcodeScannerFragment.class.getName() + ".SCAN_RESULT";

	private DecoratedBarcodeView barcodeView;

	/**
	 * On a hit the result is delivered first and the back stack popped second, so delivery happens
	 * before this fragment is removed.
	 */
	private BarcodeCallback barcodeCallback = new BarcodeCallback() {
		@Override
		public void barcodeResult(BarcodeResult result) {
			LogCat.i("BarcodeScannerFragment", "barcodeResult result=" + result);
			Intent intentResult = new Intent();
			intentResult.putExtra(SCAN_RESULT, result.getText());
			deliverResult(Activity.RESULT_OK, intentResult);
			getEosFragmentManager().popBackStack();
		}

		@Override
		public void possibleResultPoints(List<ResultPoint> resultPoints) {
		}
	};

	@Override
	public boolean isAuthenticationRequired() {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_barcode_scanner, container, false);

		barcodeView = view.findViewById(R.id.zxing_barcode_scanner);
		// Clears the view's built-in prompt text.
		barcodeView.setStatusText("");

		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// decodeSingle reports only the first decoded barcode, so barcodeResult runs at most once
		// per arming.
		barcodeView.decodeSingle(barcodeCallback);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts the camera preview each time the fragment resumes; onPause stops it again before
		// the superclass pauses.
		barcodeView.resume();
	}

	@Override
	public void onPause() {
		barcodeView.pause();
		super.onPause();
	}
}
