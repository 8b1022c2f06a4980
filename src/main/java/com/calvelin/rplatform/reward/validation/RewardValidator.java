package com.calvelin.rplatform.reward.validation;

import com.calvelin.rplatform.requirement.validation.ValidationResult;
import com.calvelin.rplatform.reward.AbstractReward;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a reward validator.
 * <p>
 * Implementations perform validation checks and return the validation output.
 * </p>
 */
@FunctionalInterface
public interface RewardValidator {

    /**
     * Performs validation for the provided reward.
     *
     * @param reward reward to validate
     * @return validation outcome for the supplied input
     */
    @NotNull ValidationResult validate(@NotNull AbstractReward reward);

}
