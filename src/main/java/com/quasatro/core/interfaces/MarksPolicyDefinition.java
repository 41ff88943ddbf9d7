/*
 * Names a marking scheme by a lowercase string and resolves that string to a MarksPolicy. The
 * constants and DEFAULT_DECODER all yield Basic instances. getPolicy on a Basic maps its stored
 * string to a MarksPolicy constant, and write puts that string into an Android Parcel. Unknown
 * strings are accepted when decoded and only fall back when getPolicy runs.
 */
package com.quasatro.core.interfaces;

import com.quasatro.core.entities.Questionnaire;

import android.os.Parcel;

@Deprecated
public interface MarksPolicyDefinition extends Describable {

    /**
     * Declares no checked exceptions, so callers need no handling; any exception while building
     * the Basic yields DEFAULT instead.
     */
    Decoder<MarksPolicyDefinition, String> DEFAULT_DECODER = new Decoder<MarksPolicyDefinition, String>() {
        @Override
        public MarksPolicyDefinition decode(String in) {
            MarksPolicyDefinition definition;

            try {
                definition = new Basic(in);

            } catch (Exception e) {
                definition = MarksPolicyDefinition.DEFAULT;

            }

            return definition;
        }
    };

    /**
     * Each constant holds the same string as the matching Basic field, so getPolicy resolves it
     * through the switch; SUCCESS_PLUS__FAIL_MINUS resolves to
     * MarksPolicy.SUCCESS_PLUS__FAIL_ANNUL_AND_MINUS.
     */
    MarksPolicyDefinition SUCCESS_PLUS__MINUS_ON_ERROR = new Basic("success_plus_subtract_on_error");
    MarksPolicyDefinition SUCCESS_PLUS__ANNUL_ON_ERROR = new Basic("success_plus_annul_on_error");
    MarksPolicyDefinition SUCCESS_PLUS__FAIL_MINUS = new Basic("success_plus_fail_minus");
    MarksPolicyDefinition ALL_OR_NOTHING = new Basic("all_or_nothing");
    MarksPolicyDefinition ALL_OR_MINUS = new Basic("all_or_minus");
    MarksPolicyDefinition ONE_PER_SUCCESS = new Basic("one_per_success");
    MarksPolicyDefinition DEFAULT = ONE_PER_SUCCESS;

    @Override
    String getDescription();

    /**
     * Get the actual {@link MarksPolicy} of this definition
     *
     * @param questionnaire for witch the {@link MarksPolicy} is used
     */
    MarksPolicy getPolicy(Questionnaire questionnaire);

    /**
     * Write the definition
     *
     * @return true on success
     */
    boolean write(Parcel buffer);

    class Basic implements MarksPolicyDefinition {
        /**
         * Inside Basic these String fields hide the same-named inherited definition constants,
         * which is why the case labels below are strings.
         */
        public static final String SUCCESS_PLUS__MINUS_ON_ERROR = "success_plus_subtract_on_error";
        public static final String SUCCESS_PLUS__ANNUL_ON_ERROR = "success_plus_annul_on_error";
        public static final String SUCCESS_PLUS__FAIL_ANNUL_AND_MINUS = "success_plus_fail_minus";
        public static final String ALL_OR_NOTHING = "all_or_nothing";
        public static final String ALL_OR_MINUS = "all_or_minus";
        public static final String ONE_PER_SUCCESS = "one_per_success";

        String description;

        Basic(String description) {
            this.description = description;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public MarksPolicy getPolicy(Questionnaire questionnaire) {
            // Checked first because a switch on a null String throws NullPointerException.
            if (description == null)
                return MarksPolicy.SUCCESS_PLUS__ANNUL_ON_ERROR;

            switch (description) {
                case SUCCESS_PLUS__FAIL_ANNUL_AND_MINUS:
                    return MarksPolicy.SUCCESS_PLUS__FAIL_ANNUL_AND_MINUS;
                case SUCCESS_PLUS__ANNUL_ON_ERROR:
                    return MarksPolicy.SUCCESS_PLUS__ANNUL_ON_ERROR;
                case SUCCESS_PLUS__MINUS_ON_ERROR:
                    return MarksPolicy.SUCCESS_PLUS__MINUS_ON_ERROR;
                case ALL_OR_NOTHING:
                    return MarksPolicy.ALL_OR_NOTHING;
                case ALL_OR_MINUS:
                    return MarksPolicy.ALL_OR_MINUS;
                case ONE_PER_SUCCESS:
                    return MarksPolicy.ONE_PER_SUCCESS;
            }

            // Any unmatched string lands here, since labels are case-sensitive: "One_Per_Success"
            // returns ALL_OR_NOTHING, not ONE_PER_SUCCESS.
            return MarksPolicy.ALL_OR_NOTHING;
        }

        @Override
        public boolean write(Parcel buffer) {
            // writeValue also accepts a null description, and success is reported unconditionally.
            buffer.writeValue(description);
            return true;
        }
    }
}
