/*
 * Holds the mail handling settings for a project and issue type: which templates, custom fields,
 * regexes and strategies apply when an email creates an issue or is added to one.
 * AutoReplyParamsDao picks a row by its projectId and issueTypeId. The row's ProcessingType then
 * builds the MessageHandler through getMailHandler, with the row itself passed as the handler's
 * context. The nested enums are the fixed option sets stored in enum columns, and EntityComparator
 * orders rows by project, then by issue type.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.service.util.handler.MessageHandler;
import com.evbeno.jira.plugin.emailissue.field.FieldContextProcessor;
import com.evbeno.jira.plugin.emailissue.handler.CommentWithRegexpHandler;
import com.evbeno.jira.plugin.emailissue.handler.CreateAndLinkHandler;
import com.evbeno.jira.plugin.emailissue.handler.CreateOrCommentOrLinkHandler;
import com.evbeno.jira.plugin.emailissue.handler.CreateOrCommentWithRegexpHandler;
import com.evbeno.jira.plugin.emailissue.handler.ServiceDeskHandler;
import com.evbeno.jira.plugin.emailissue.searcher.IssueSearcher;
import com.evbeno.jira.plugin.emailissue.template.MailTemplateManager;
import com.evbeno.jira.plugin.emailissue.util.ComparatorUtils;
import com.evbeno.jira.plugin.emailissue.workflow.IssueTransitioner;

import java.util.Comparator;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

@Preload
public interface AutoReplyParams extends Entity
{
	/**
	 * A null projectId or issueTypeId makes a row apply to any project or any issue type;
	 * AutoReplyParamsDao relies on this when it falls back from exact matches to broader ones.
	 */
	public Long getProjectId();
	public void setProjectId(Long val);

	public Long getIssueTypeId();
	public void setIssueTypeId(Long val);

	/**
	 * Both templates are entity references, so ActiveObjects stores the ID of the referenced
	 * Template row in a column of this table.
	 */
	public Template getTemplate();
	public void setTemplate(Template val);

	public Template getCommentTemplate();
	public void setCommentTemplate(Template val);

	public Long getSenderFieldId();
	public void setSenderFieldId(Long val);

	public Long getSenderNameFieldId();
	public void setSenderNameFieldId(Long val);

	public Long getRecipientFieldId();
	public void setRecipientFieldId(Long val);

	public Long getCopyRecipientFieldId();
	public void setCopyRecipientFieldId(Long val);

	public boolean isUserRecipientsAsWatchers();
	public void setUserRecipientsAsWatchers(boolean val);

	public Long getUserRecipientFieldId();
	public void setUserRecipientFieldId(Long val);

	/**
	 * These regex and criteria strings are stored as raw text of unlimited length; nothing in this
	 * interface checks that they are valid patterns.
	 */
	@StringLength(StringLength.UNLIMITED)
	public String getSplitregex();
	public void setSplitregex(String val);

	@StringLength(StringLength.UNLIMITED)
	public String getExcludeEmailsRegex();
	public void setExcludeEmailsRegex(String val);

	public ProcessingType getProcessingStrategy();
	public void setProcessingStrategy(ProcessingType val);

	@StringLength(StringLength.UNLIMITED)
	public String getCommentCriteria();
	public void setCommentCriteria(String val);

	public Long getLinkType();
	public void setLinkType(Long val);

	public Long getEventOnEmail();
	public void setEventOnEmail(Long val);

	/**
	 * The Boolean wrapper columns can be null when no value was ever set, unlike the primitive
	 * boolean ones, so readers must handle null apart from false.
	 */
	public Boolean isExecuteTransition();
	public void setExecuteTransition(Boolean val);

	public Boolean getInitializeIssueFields();
	public void setInitializeIssueFields(Boolean val);

	public Boolean getOverrideIssueLookup();
	public void setOverrideIssueLookup(Boolean val);

	public Boolean isFilterEmails();
	public void setFilterEmails(Boolean val);

	public Boolean getCustomersToParticipants();
	public void setCustomersToParticipants(Boolean val);

	/**
	 * These template choices are plain Long ids, unlike the Template entity references above.
	 */
	public Long getCustomerCreatedTemplateId();
	public void setCustomerCreatedTemplateId(Long val);

	public Long getParticipantAddedTemplateId();
	public void setParticipantAddedTemplateId(Long val);

	public String getMailHandlerUser();
	public void setMailHandlerUser(String val);

	public ServiceDeskCommentVisibility getSdCommentVisibility();
	public void setSdCommentVisibility(ServiceDeskCommentVisibility val);

	public String getRequestTypeKey();
	public void setRequestTypeKey(String val);
	
	public FingerPrintStrategy getFingerPrintStrategy();
	public void setFingerPrintStrategy(FingerPrintStrategy val);
	
	public BulkMailStrategy getBulkMailStrategy();
	public void setBulkMailStrategy(BulkMailStrategy val);
	
	public Boolean getIgnoreIssueInHeader();
	public void setIgnoreIssueInHeader(Boolean val);
	
	/**
	 * ActiveObjects stores enum columns by constant name, so renaming or removing a constant
	 * leaves existing rows with a value that no longer maps to a constant.
	 */
	public static enum BulkMailStrategy {ACCEPT_FOR_PROCESSING, FORWARD, DELETE, IGNORE}
	
	/**
	 * Each constant pairs two flags, acceptsThis and acceptsOther. ACCEPT_OTHER_JIRA is (false,
	 * true), so isAcceptsThis returns false and isAcceptsOther returns true. ACCEPT_ALL and
	 * ACCEPT_NONE set both flags to the same value.
	 */
	public static enum FingerPrintStrategy { 
		ACCEPT_ALL(true, true), ACCEPT_OTHER_JIRA(false, true), ACCEPT_THIS_JIRA(true, false), ACCEPT_NONE(false, false);
		
		private boolean acceptsThis;
		private boolean acceptsOther;
		
		private FingerPrintStrategy(boolean acceptsThis, boolean acceptsOther) {
			this.acceptsThis = acceptsThis;
			this.acceptsOther = acceptsOther;
		}
		
		public boolean isAcceptsThis() {
			return acceptsThis;
		}
		
		public boolean isAcceptsOther() {
			return acceptsOther;
		}
	}
	
	public static enum ServiceDeskCommentVisibility
	{
		DEFAULT, PUBLIC, INTERNAL
	}

	/**
	 * Each constant overrides getMailHandler to build its handler, and carries a label key plus
	 * two flags: whether comment criteria apply and whether linking applies.
	 * CREATE_OR_COMMENT_OR_LINK and SERVICEDESK set both flags, CREATE sets only the linking flag,
	 * and the rest set neither.
	 */
	public static enum ProcessingType
	{
		CREATE_OR_COMMENT("email.processing.create.or.comment", false, false) {
			@Override
			public MessageHandler getMailHandler(AutoReplyParams mailHandlerContext, IssueLinkManager issueLinkManager,
					IssueSearcher issueSearcher, FieldContextProcessor fieldContextProcessor,
					MailTemplateManager mailTemplateManager, IssueTransitioner issueTransitioner, ActiveObjects ao) {

				return new CreateOrCommentWithRegexpHandler(mailHandlerContext, issueLinkManager, fieldContextProcessor);
			}
		}, 
		CREATE_OR_COMMENT_OR_LINK("email.processing.create.or.comment.or.link", true, true) {
			@Override
			public MessageHandler getMailHandler(AutoReplyParams mailHandlerContext, IssueLinkManager issueLinkManager,
					IssueSearcher issueSearcher, FieldContextProcessor fieldContextProcessor,
					MailTemplateManager mailTemplateManager, IssueTransitioner issueTransitioner, ActiveObjects ao) {
				
				return new CreateOrCommentOrLinkHandler(mailHandlerContext, issueLinkManager, issueSearcher, fieldContextProcessor);
			}
		}, 
		/**
		 * CREATE_OR_LOGEMAIL builds the same handler class, with the same arguments and flags, as
		 * CREATE_OR_COMMENT; in this enum the two differ only in their label key.
		 */
		CREATE_OR_LOGEMAIL("email.processing.create.or.emaillog", false, false) {
			@Override
			public MessageHandler getMailHandler(AutoReplyParams mailHandlerContext, IssueLinkManager issueLinkManager,
					IssueSearcher issueSearcher, FieldContextProcessor fieldContextProcessor,
					MailTemplateManager mailTemplateManager, IssueTransitioner issueTransitioner, ActiveObjects ao) {
				
				return new CreateOrCommentWithRegexpHandler(mailHandlerContext, issueLinkManager, fieldContextProcessor);
			}
		}, 
		CREATE("email.processing.create", false, true) {

			@Override
			public MessageHandler getMailHandler(AutoReplyParams mailHandlerContext, IssueLinkManager issueLinkManager,
					IssueSearcher issueSearcher, FieldContextProcessor fieldContextProcessor,
					MailTemplateManager mailTemplateManager, IssueTransitioner issueTransitioner, ActiveObjects ao) {

				return new CreateAndLinkHandler(mailHandlerContext, issueLinkManager, fieldContextProcessor);
			}
		},
		COMMENT("email.processing.regex.comment", false, false) {
			@Override
			public MessageHandler getMailHandler(AutoReplyParams mailHandlerContext, IssueLinkManager issueLinkManager,
					IssueSearcher issueSearcher, FieldContextProcessor fieldContextProcessor,
					MailTemplateManager mailTemplateManager, IssueTransitioner issueTransitioner, ActiveObjects ao) {

				return new CommentWithRegexpHandler(mailHandlerContext, fieldContextProcessor);
			}
		}, 
		/**
		 * Only the SERVICEDESK handler uses the template manager, the transitioner and
		 * ActiveObjects, yet callers must supply all seven arguments whichever constant is
		 * selected.
		 */
		SERVICEDESK("email.processing.servicedesk", true, true) {
			@Override
			public MessageHandler getMailHandler(AutoReplyParams mailHandlerContext, IssueLinkManager issueLinkManager,
					IssueSearcher issueSearcher, FieldContextProcessor fieldContextProcessor,
					MailTemplateManager mailTemplateManager, IssueTransitioner issueTransitioner, ActiveObjects ao) {
				
				return new ServiceDeskHandler(mailHandlerContext, issueLinkManager, issueSearcher, fieldContextProcessor,
						mailTemplateManager, issueTransitioner, ao);
			}
		};

		private final String labelKey;
		private final boolean commentCriteriaEnabled;
		private final boolean linkEnabled;

		private ProcessingType(final String labelKey, final boolean commentCriteriaEnabled, final boolean linkEnabled) {
			this.labelKey = labelKey;
			this.commentCriteriaEnabled = commentCriteriaEnabled;
			this.linkEnabled = linkEnabled;
		}

		/**
		 * The selected row is passed as mailHandlerContext, and each implementation shown builds a
		 * new handler instance on every call.
		 */
		public abstract MessageHandler getMailHandler(AutoReplyParams mailHandlerContext, IssueLinkManager issueLinkManager,
				IssueSearcher issueSearcher, FieldContextProcessor fieldContextProcessor,
				MailTemplateManager mailTemplateManager, IssueTransitioner issueTransitioner, ActiveObjects ao);

		public String getLabelKey() {
			return labelKey;
		}

		/**
		 * Derived from the label key; for example, CREATE gives email.processing.create.desc.
		 */
		public String getDescriptionKey() {
			return getLabelKey() + ".desc";
		}

		public boolean isCommentCriteriaEnabled() {
			return commentCriteriaEnabled;
		}

		public boolean isLinkEnabled() {
			return linkEnabled;
		}
	}

	/**
	 * Sorts null rows after non-null ones, then orders by projectId and, on a tie, by issueTypeId,
	 * using ComparatorUtils.compareNullHigh for both.
	 */
	public static class EntityComparator implements Comparator<AutoReplyParams>
	{
		public int compare(final AutoReplyParams o1, final AutoReplyParams o2)
		{
			if (o1 == null && o2 == null) {
				return 0;
			} else if (o1 != null && o2 == null) {
				return -1;
			} else if (o1 == null && o2 != null) {
				return 1;
			}

			// For rows with (project 1, type 5) and (project 1, type 3), the project ids tie, so
			// the result comes from comparing the issue type ids 5 and 3.
			int c = ComparatorUtils.compareNullHigh(o1.getProjectId(), o2.getProjectId());
			if (c == 0) {
				c = ComparatorUtils.compareNullHigh(o1.getIssueTypeId(), o2.getIssueTypeId());
				return c;
			} else {
				return c;
			}
		}
	}

}
