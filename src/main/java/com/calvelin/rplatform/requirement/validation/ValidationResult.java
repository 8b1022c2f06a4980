package com.calvelin.rplatform.requirement.validation;

import java.util.List;

/**
 * The outcome of a validation.
 *
 * @param valid whether nothing was wrong
 * @param errors what was wrong
 */
public record ValidationResult(boolean valid, List<String> errors) {

    public ValidationResult {
        errors = List.copyOf(errors);
    }
}
