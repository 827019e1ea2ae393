/*
 * Defines how a license key is stored and turned into a Policy, and holds the Policy result object
 * itself. A Policy is either empty, which makes it invalid, or decoded from a Base64 key string.
 * The decoded bytes are combined with KEY and then split into fixed 50-byte slots for type, count,
 * expiry and name, with the server id taking the rest. The status flags (done, few, valid, mktPlc,
 * upmLicenseAware, bulkEmailDisabled) are never derived here; the authorizer sets them after
 * construction. The type checks and getNumInt read meaning from the decoded text.
 */
package com.evbeno.jira.plugin.emailissue.util;

import de.schlichtherle.util.ObfuscatedString;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

/**
 * Implementations keep one license key through save and build the current Policy through
 * authorize, so a saved key shows up in the next authorize result.
 */
public interface Authorizer {

	/**
	 * Mutable result object; every field keeps its default (null or false) until the decoding
	 * constructor or a setter fills it.
	 */
	final class Policy {

        private static final String DEFAULT_CHARSET = "UTF-8";
        /**
         * Fixed key used to recover readable bytes from the decoded policy; it is built once at
         * class load and encoded with DEFAULT_CHARSET each time it is used.
         */
        private static final String KEY = new ObfuscatedString(new long[] {
                2753349388374190549L, -6855400963912442063L,
                -6623904916245711884L, 2465028433491674298L,
                1471136610406592989L, -1451984504609086333L,
                -6901778378136206079L, -7269488897354159117L,
                3668518249849483143L, 7320117182298478522L,
                -7920475578115053427L, 1956700256902136170L,
                3818246344039036257L, 379983829170785143L,
                -976616653423390207L, 6907925243028608406L,
                6459976187142088015L, -7742561790115213451L,
                914143749956276524L, 709561760537222444L,
                -3799666335095778977L, 1501558419201576352L,
                1840807633821992299L, 4299103264404817753L,
                7959205684350033823L
               }).toString();	
		/**
		 * Text slots read from the key; exp is the expiry as text and date is the same value
		 * parsed with the yyyy.MM.dd pattern.
		 */
		String type;
		String exp;
		Date date;
		String sid;
		String num;
		String name;

        /**
         * In AuthorizerImpl, done marks an expiry date already passed, few marks a policy decoded
         * from a key, and valid decides whether the policy counts.
         */
        boolean done;
        boolean few;
		boolean valid;
        boolean mktPlc;
        boolean upmLicenseAware;
        boolean bulkEmailDisabled;

        private String policyError;
        private String licenseConfigUrl;

        /**
         * Leaves valid false, so invalid() uses it to mean no usable license.
         */
        protected Policy(){}

        /**
         * A null or empty string leaves every field unset. Charset, slicing and date errors
         * propagate, so callers can catch them and fall back to an invalid policy.
         */
        public Policy(String policy) throws Exception{
            if (StringUtils.isNotEmpty(policy)) {
                byte[] licenceKeyByteArray = policy.getBytes(DEFAULT_CHARSET);
                byte[] decodedMessage = Base64.decodeBase64(licenceKeyByteArray);
                byte[] byteArray = StringUtil.xorMessage(decodedMessage, KEY.getBytes(DEFAULT_CHARSET));
                // Each slot is 50 bytes. When the array ends inside a slot, copyOfRange pads it
                // with zero bytes, and trim strips those along with spaces.
                type = new String(Arrays.copyOfRange(byteArray, 0,50), DEFAULT_CHARSET).trim();
                num = new String(Arrays.copyOfRange(byteArray, 50,100), DEFAULT_CHARSET).trim();
                exp = new String(Arrays.copyOfRange(byteArray, 100,150), DEFAULT_CHARSET).trim();
                name = new String(Arrays.copyOfRange(byteArray, 150, 200), DEFAULT_CHARSET).trim();
                // The server id takes bytes 200 to the end. A decoded array shorter than 150 bytes
                // throws earlier, at the name slot: with 120 bytes, the start index 150 exceeds
                // the length. A length from 150 up to 199 fails here, because the start index 200
                // is past the end.
                sid = new String(Arrays.copyOfRange(byteArray, 200, byteArray.length), DEFAULT_CHARSET).trim();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
                // The expiry slot must parse with the yyyy.MM.dd pattern, such as four-digit year,
                // dot, month, dot, day; otherwise parse throws ParseException out of the
                // constructor.
                date = sdf.parse(exp);
            }
        }

        public boolean isBulkEmailDisabled() {
            return bulkEmailDisabled;
        }

        public void setBulkEmailDisabled(boolean bulkEmailDisabled) {
            this.bulkEmailDisabled = bulkEmailDisabled;
        }

        public String getPolicyError() {
            return policyError;
        }

        public void setPolicyError(String policyError) {
            this.policyError = policyError;
        }

        public boolean isUPMLicenseAware() {
            return upmLicenseAware;
        }

        public void setUPMLicenseAware(boolean UPMLicenseAware) {
            this.upmLicenseAware = UPMLicenseAware;
        }

        public static Policy invalid() {
            return new Policy();
        }

        public boolean isMktPlc() {
            return mktPlc;
        }

        public void setMktPlc(boolean mktPlc) {
            this.mktPlc = mktPlc;
        }

        public boolean isDone() {
            return done;
        }

        public void setDone(boolean done) {
            this.done = done;
        }

        public boolean isFew() {
            return few;
        }

        public void setFew(boolean few) {
            this.few = few;
        }

        public boolean isValid() {
			return valid;
		}
		public void setValid(boolean valid) {
			this.valid = valid;
		}

		public String getType() {
			return type;
		}
        public String getExp() {
            return exp;
        }

        public Date getDate() {
            return date;
        }

        public String getSid() {
            return sid;
        }

        public String getNum() {
            return num;
        }
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        public void setType(String type) {
            this.type = type;
        }
        public void setExp(String exp) {
            this.exp = exp;
        }
        public void setDate(Date date) {
            this.date = date;
        }
        public void setSid(String sid) {
            this.sid = sid;
        }
        public void setNum(String num) {
            this.num = num;
        }
        /**
         * "unlimited" in any letter case gives -1, decimal digits give their value, and null or
         * any other text gives 0, because parseInt throws NumberFormatException for both.
         */
        public int getNumInt() {
            if("unlimited".equalsIgnoreCase(num)) return -1; //-1 for unlimited
            try {
                return Integer.parseInt(num);
            } catch (NumberFormatException e) {
                return 0;
            }
        }        

        /**
         * The type checks compare ignoring case; a null type makes every one of them false.
         */
        boolean isHosted() {
            return "hosted".equalsIgnoreCase(type);
        }

        boolean isEvaluation() {
            return "evaluation".equalsIgnoreCase(type);
        }

        boolean isDeveloper() {
            return "developer".equalsIgnoreCase(type);
        }

        boolean isCommunity() {
            return "community".equalsIgnoreCase(type);
        }

        boolean isCommercial() {
            return "commercial".equalsIgnoreCase(type);
        }

        boolean isAcademic() {
            return "academic".equalsIgnoreCase(type);
        }

        public void setLicenseConfigUrl(String url) {
            licenseConfigUrl = url;
        }

        public String getLicenseConfigUrl() {
            return licenseConfigUrl;
        }
    }
	
	void save(String licenseKey);
    Policy authorize();

}
