/*
 * Pairs a validation error with the view type of the field it belongs to, if any, and joins a list
 * of such errors into one message text.
 */
package de.rendavia.mticket.view;

import de.rendavia.mticket.model.error.ValidationError;
import de.rendavia.mticket.util.GraphicChecker;
import de.rendavia.mticket.view.field.ViewType;

import java.util.List;

public final class UnhandledError {

	private ViewType viewType;

	private ValidationError error;

	public UnhandledError(ValidationError error) {
		this(null, error);
	}

	public UnhandledError(ViewType viewType, ValidationError error) {
		this.viewType = viewType;
		this.error = error;
	}

	/**
	 * Each error becomes one line, prefixed by its field label and ": " when a view type is set
	 * and the label is printable. The final newline is then cut off. For example, "Missing" with
	 * label "Zone" and "Invalid" without a view type give "Zone: Missing\nInvalid". An empty list
	 * gives an empty string.
	 */
	public static String formatErrors(List<UnhandledError> errors) {
		if (errors.size() > 0) {
			StringBuilder errorMessage = new StringBuilder();
			for (UnhandledError error : errors) {
				if (error.viewType != null) {
					String label = error.viewType.getFieldDefinition().getLabel();
					if (GraphicChecker.isPrintable(label)) {
						errorMessage.append(label).append(": ");
					}
				}
				errorMessage.append(error.error.getErrorMessage()).append("\n");
			}
			errorMessage.setLength(errorMessage.length() - 1);
			return errorMessage.toString();
		}
		return "";
	}

	@Override
	public final String toString() {
		return new StringBuilder(UnhandledError.class.getSimpleName()).append("{").append("viewType=").append(viewType).append(" error=").append(error).append("}").toString();
	}
}
