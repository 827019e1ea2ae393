/*
 * Declares lookups of a FieldDisplayResult for one field of an issue, addressed by numeric id or
 * by key, each with a security-override variant.
 */
package com.dalralix.nfeed.api;

public interface IFieldDisplayService {

    FieldDisplayResult getDisplayResult( Long issueId, String fieldId );

    FieldDisplayResult getDisplayResult( String issueKey, String fieldId );

    FieldDisplayResult getDisplayResultOverrideSecurity( Long issueId, String fieldId );

    FieldDisplayResult getDisplayResultOverrideSecurity( String issueKey, String fieldId );
}
