/*
 * Keeps the app's settings and one draft note in a MIDP RecordStore, one record per value, and
 * mirrors each value in a field so getters never touch the store. Each record ID comes from a
 * static counter, so the order of the ID fields fixes where each value lives. openStore must run
 * before any setter, because the setters write through the shared store field. On a new store it
 * creates every record empty and writes the default signature and server URL; on an existing store
 * it reads every record back into the fields. Each setter writes its record first and updates the
 * field only if the write succeeds.
 */
import java.util.Date;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * StoreManager contains all of the code related to management of
 * Record Store (RS) information.
 *
 */
public final class StoreManager {
    /**
     * In-memory copies of the stored values; they change only in the constructor, in openStore, or
     * after a successful setRecord.
     */
    private String userName, password, signature, serverUrl;
    private int timezoneOffset;
    private boolean rememberPassword, autoLogin;
    private int displayMode, fontSize, privacyLevel;
    private String[] friends, moods, communities, moodIds;
    private String[] flagValues;
    private int categoryIndex, options, flags;
    private String savedTitle, savedBody, savedSubject, savedRemark;
    private boolean recordPending;
    /**
     * Filled field by field by openStore on an existing store, and replaced as a whole by
     * setProfile.
     */
    private NoteRecord profile;
    /**
     * Null until openStore succeeds; every setter and closeStore dereferences it.
     */
    private RecordStore store;
    /**
     * Name of the single store that holds every record below; resetStore deletes it by this name.
     */
    private final static String STORE_NAME = "lj2me_rms";
    /**
     * Static initializers run in declaration order, so it counts up from 0 as each ID field below
     * is assigned; after the last one it equals the number of records, 27.
     */
    private static int recordCount = 0;
    /**
     * A new RecordStore hands out IDs 1, 2, 3 in order from addRecord, and these fields take 1, 2,
     * 3 in the same order. Inserting a field in the middle would shift the IDs of every later
     * value in stores that already exist. A field appended at the end would make existing stores
     * too short for openStore's reads.
     */
    private final static int userNameRecord = ++recordCount;
    private final static int passwordRecord = ++recordCount;
    private final static int profileNameRecord = ++recordCount;
    private final static int profileCityRecord = ++recordCount;
    private final static int profileEmailRecord = ++recordCount;
    private final static int profileBirthdayRecord = ++recordCount;
    private final static int signatureRecord = ++recordCount;
    private final static int rememberPasswordRecord = ++recordCount;
    private final static int friendsRecord = ++recordCount;
    private final static int autoLoginRecord = ++recordCount;
    private final static int moodsRecord = ++recordCount;
    private final static int communitiesRecord = ++recordCount;
    private final static int privacyLevelRecord = ++recordCount;
    private final static int displayModeRecord = ++recordCount;
    private final static int fontSizeRecord = ++recordCount;
    private final static int moodIdsRecord = ++recordCount;
    private final static int timezoneRecord = ++recordCount;
    private final static int serverUrlRecord = ++recordCount;
    private final static int flagValuesRecord = ++recordCount;
    private final static int categoryIndexRecord = ++recordCount;
    private final static int optionsRecord = ++recordCount;
    private final static int flagsRecord = ++recordCount;
    private final static int savedTitleRecord = ++recordCount;
    private final static int savedBodyRecord = ++recordCount;
    private final static int savedSubjectRecord = ++recordCount;
    private final static int savedRemarkRecord = ++recordCount;
    /**
     * Last ID, 27, which is also the final value of recordCount.
     */
    private final static int recordPendingRecord = ++recordCount;

    /**
     * Initializes the settings to their default values
     */
    public StoreManager() {
      userName = "";
      password = "";
      // The profile is created here so openStore can fill it with setters rather than replace it.
      profile = new NoteRecord(new Date());
      signature = "";
      rememberPassword = false;
      // Friends, moods and communities stay null on a freshly created store; after reading an
      // existing store they are at least an empty array.
      friends = null;
      autoLogin = false;
      moods = null;
      communities = null;
      privacyLevel = 1;
      displayMode = 0;
     	fontSize = 0;
		  moodIds = new String[0];
      timezoneOffset = 0;
      serverUrl = "";
      flagValues = new String[0];
      categoryIndex = 0;
      options = 0;
      flags = 0;
      savedTitle = "";
      savedBody = "";
      savedSubject = "";
      savedRemark = "";
      recordPending = false;
      // No store is open yet; openStore must be called before any setter or closeStore.
      store = null;
    }

    /**
     * Resets the record store.
     */
    public final void resetStore() {
      // Any RecordStoreException from the delete or the reopen is swallowed. In that case store
      // may be left closed or refer to a store that is gone.
      try {
        try {
          // A store that is already closed is ignored so the delete can still go ahead.
          store.closeRecordStore();
        } catch (RecordStoreNotOpenException rse) {}
        
        // Removes every stored value at once.
        RecordStore.deleteRecordStore(STORE_NAME);
      
        // Recreates the store with empty records and writes the default signature and server URL.
        // The other fields keep their current in-memory values until the app sets or reloads them.
        openStore();
       } catch (RecordStoreException e) {}
    }

    /**
     * Opens the record store, and reads/saves data from the store.
     * @throws RecordStoreException
     */
    public final void openStore() throws RecordStoreException {
      // The second argument creates the store when it does not exist, so the first run ends up in
      // the empty-store branch below.
      store = RecordStore.openRecordStore(STORE_NAME, true);

      // No records means the store was just created; it is then filled with one empty record per
      // ID so that later setRecord calls have a target.
      if(store.getNumRecords() == 0) {
        // Runs 27 times, giving IDs 1 to 27, which match the ID fields because the counting starts
        // at 1.
        for(int i = 1; i <= recordCount; i++) store.addRecord(null, 0, 0);
        // The setters write these defaults both to their records and to the fields. Every other
        // value keeps the constructor default.
        setSignature("[<a href=\"http://www.software.example/sw/lj2me.html\">LJ2ME</a>] ");
        setServerUrl("http://204.9.177.18:80/interface/flat");
        return;
      }

      // getRecord returns null for a record that holds no data, such as one made by
      // addRecord(null, 0, 0) or written with zero bytes. Each read below therefore maps null to
      // its default. A store with fewer than 27 records makes getRecord throw out of this method.
      byte[] userNameRec = store.getRecord(userNameRecord);
      byte[] passwordRec = store.getRecord(passwordRecord);
      byte[] profileNameRec = store.getRecord(profileNameRecord);
      byte[] profileCityRec = store.getRecord(profileCityRecord);
      byte[] profileEmailRec = store.getRecord(profileEmailRecord);
      byte[] profileBirthdayRec = store.getRecord(profileBirthdayRecord);
      byte[] signatureRec = store.getRecord(signatureRecord);
      byte[] rememberPasswordRec = store.getRecord(rememberPasswordRecord);
      byte[] friendsRec = store.getRecord(friendsRecord);
      byte[] autoLoginRec = store.getRecord(autoLoginRecord);
      byte[] moodsRec = store.getRecord(moodsRecord);
      byte[] communitiesRec = store.getRecord(communitiesRecord);
      byte[] privacyLevelRec = store.getRecord(privacyLevelRecord);
      byte[] displayModeRec = store.getRecord(displayModeRecord);
     	byte[] fontSizeRec = store.getRecord(fontSizeRecord);
		  byte[] moodIdRec = store.getRecord(moodIdsRecord);
		  byte[] timezoneRec = store.getRecord(timezoneRecord);
		  byte[] serverUrlRec = store.getRecord(serverUrlRecord);
      byte[] flagValuesRec = store.getRecord(flagValuesRecord);
      byte[] categoryIndexRec = store.getRecord(categoryIndexRecord);
      byte[] optionsRec = store.getRecord(optionsRecord);
      byte[] flagsRec = store.getRecord(flagsRecord);
      byte[] savedTitleRec = store.getRecord(savedTitleRecord);
      byte[] savedBodyRec = store.getRecord(savedBodyRecord);
      byte[] savedSubjectRec = store.getRecord(savedSubjectRecord);
      byte[] savedRemarkRec = store.getRecord(savedRemarkRecord);
      byte[] recordPendingRec = store.getRecord(recordPendingRecord);

      // User name, password, server URL, friends and flag values are stored with plain getBytes.
      // The free-text fields go through encodeUtf8 when written and decodeBytes when read, so each
      // field must be read the same way it was written.
      userName = (userNameRec != null) ? new String(userNameRec) : "";
      password = (passwordRec != null) ? new String(passwordRec) : "";
      signature = (signatureRec != null) ? StringUtil.decodeBytes(signatureRec) : "";
      // Booleans are one byte, "Y" or "N"; anything other than "Y", including an empty record,
      // reads as false.
      rememberPassword = (rememberPasswordRec == null) ? false : new String(rememberPasswordRec).equals("Y");
      // Lists are joined with '|' when saved. Saving an empty array writes zero bytes, which reads
      // back as null and so as an empty array. An item that itself contains '|' comes back as two
      // items, for example "a|b" gives {"a", "b"}.
      friends = (friendsRec != null) ? StringUtil.split(new String(friendsRec), '|') : new String[0];
      autoLogin = (autoLoginRec == null) ? false : new String(autoLoginRec).equals("Y");
      moods = (moodsRec != null) ? StringUtil.split(StringUtil.decodeBytes(moodsRec), '|') : new String[0];
    	communities = (communitiesRec != null) ? StringUtil.split(StringUtil.decodeBytes(communitiesRec), '|') : new String[0];
      // Numbers are stored as decimal text. Text that is not a valid integer makes Integer.valueOf
      // throw NumberFormatException, which is not a RecordStoreException and so leaves this method
      // uncaught.
      privacyLevel = (privacyLevelRec != null) ? Integer.valueOf(new String(privacyLevelRec)).intValue() : 1;
      displayMode = (displayModeRec != null) ? Integer.valueOf(new String(displayModeRec)).intValue() : 0;
      fontSize = (fontSizeRec != null) ? Integer.valueOf(new String(fontSizeRec)).intValue() : 0;
      // Mood IDs are written through encodeUtf8 but read with new String. This matches because
      // decimal digits are below 0x80, and encodeUtf8 leaves such characters unchanged.
      moodIds = (moodIdRec != null) ?  StringUtil.split(new String(moodIdRec), '|') : new String[0];
      timezoneOffset = (timezoneRec != null) ? Integer.valueOf(new String(timezoneRec)).intValue() : 0;
      // With no stored URL, this falls back to the same default that the empty-store branch
      // writes.
      serverUrl = (serverUrlRec != null) ? new String(serverUrlRec) : "http://204.9.177.18:80/interface/flat";
      flagValues = (flagValuesRec != null) ? StringUtil.split(new String(flagValuesRec), '|') : new String[0];
      categoryIndex = (categoryIndexRec != null) ? Integer.valueOf(new String(categoryIndexRec)).intValue() : 0;
      options = (optionsRec != null) ? Integer.valueOf(new String(optionsRec)).intValue() : 0;
      flags = (flagsRec != null) ? Integer.valueOf(new String(flagsRec)).intValue() : 0;
      savedTitle = (savedTitleRec != null) ? StringUtil.decodeBytes(savedTitleRec) : "";
      savedBody = (savedBodyRec != null) ? StringUtil.decodeBytes(savedBodyRec) : "";
      savedSubject = (savedSubjectRec != null) ? StringUtil.decodeBytes(savedSubjectRec) : "";
      savedRemark = (savedRemarkRec != null) ? StringUtil.decodeBytes(savedRemarkRec) : "";
      recordPending = (recordPendingRec == null) ? false : new String(recordPendingRec).equals("Y");

      // Fills the profile created in the constructor, keeping its date, rather than building a new
      // one.
      profile.setName( 	(profileNameRec != null) ? StringUtil.decodeBytes(profileNameRec) : ""	);
      profile.setCity( 	(profileCityRec != null) ? StringUtil.decodeBytes(profileCityRec) : ""	);
      profile.setEmail( 	(profileEmailRec != null) ? StringUtil.decodeBytes(profileEmailRec) : ""	);
      profile.setBirthday( 	(profileBirthdayRec != null) ? StringUtil.decodeBytes(profileBirthdayRec) : ""	);
    }

    /**
     * Closes the Record Store
     */
    public final void closeStore() {
        try {
            // A failure to close is ignored; the field still refers to the closed store.
            store.closeRecordStore();
        } catch(RecordStoreException e) {
        }
    }

    /**
     * @return The last-used username.
     */
    public final String getUserName() { return userName; }
    
    /**
     * Modifies the stored username.
     * @param userName
     */
    public final void setUserName(String userName) {
        byte[] input = userName.getBytes();

        // If setRecord throws, the field keeps its old value and the caller is not told; every
        // setter below follows this pattern.
        try {
            store.setRecord(userNameRecord, input, 0, input.length);
            this.userName = userName;
        } catch(RecordStoreException e) {
        }
    }

    /**
     * @return The last-used password.
     */
    public final String getPassword() { return password; }

    /**
     * Modifies the stored password.
     * @param password
     */
    public final void setPassword(String password) {
        byte[] input = password.getBytes();

        try {
            store.setRecord(passwordRecord, input, 0, input.length);
            this.password = password;
        } catch(RecordStoreException e) {
        }
    }

    /**
     * @return If the check has been checked for remember password option.
     */
    public final boolean isRememberPassword() { return rememberPassword; }

    /**
     * Stores the setting for whether the remember password check is checked.
     * @param remember
     */
    public final void setRememberPassword(boolean remember) {
        try {
            // Both "Y" and "N" are one byte, so the length of "Y" fits either choice.
            store.setRecord(rememberPasswordRecord,
                (remember ? "Y".getBytes() : "N".getBytes()), 0, "Y".getBytes().length);
            this.rememberPassword = remember;
        } catch(RecordStoreException e) {
        }
    }
    
    /**
     * @return The current friend list.
     */
    public final String[] getFriends() { return friends; }
    
    /**
     * Sets the current friend list.
     * 
     * @param friendList
     */
    public final void setFriends(String[] friendList) {
        // The list is joined with '|', for example {"ann", "bob"} becomes "ann|bob". It is stored
        // without encodeUtf8, matching the plain new String read in openStore.
        String saveFriendsString = StringUtil.join(friendList, '|');
        byte[] input = saveFriendsString.getBytes();

        try {
            store.setRecord(friendsRecord, input, 0, input.length);
            this.friends = friendList;
        } catch(RecordStoreException e) {
        }
    }

    /**
     * @return Returns the Post signature string
     */
    public final String getSignature() { return signature; }

    /**
     * Sets the post signature
     * @param sig Sig string, if any.
     */
    public final void setSignature(String sig) {
        // encodeUtf8 turns each character into UTF-8 byte values held as chars, and getBytes
        // stores them. decodeBytes reverses both steps on read.
        byte[] input = StringUtil.encodeUtf8(sig).getBytes();

        try {
            store.setRecord(signatureRecord, input, 0, input.length);
            this.signature = sig;
        } catch(RecordStoreException e) {
        }
    }

    /**
     * @return The user's profile information.
     */
    public final NoteRecord getProfile() { return profile; }
    
    /**
     * Sets the user's profile information
     * 
     * @param profile
     */
    public final void setProfile(NoteRecord profile) {
        // All four texts are encoded before any write, so an encoding failure leaves the store
        // untouched.
        byte[] name = StringUtil.encodeUtf8(profile.getName()).getBytes();
        byte[] city = StringUtil.encodeUtf8(profile.getCity()).getBytes();
        byte[] email = StringUtil.encodeUtf8(profile.getEmail()).getBytes();
        byte[] birthdate = StringUtil.encodeUtf8(profile.getBirthday()).getBytes();

        // The four writes are separate. If a later one fails, the earlier records already hold the
        // new values while the profile field still points at the old object.
        try {
            store.setRecord(profileNameRecord, name, 0, name.length);
            store.setRecord(profileCityRecord, city, 0, city.length);
            store.setRecord(profileEmailRecord, email, 0, email.length);
            store.setRecord(profileBirthdayRecord, birthdate, 0, birthdate.length);
            // Keeps the caller's object itself, so later changes made through that reference show
            // in getProfile without being stored.
            this.profile = profile;
        } catch(RecordStoreException e) {
        }
    }

    /**
     * @return If the auto login check box is checked.
     */
    public final boolean isAutoLogin() { return autoLogin; }

    /**
     * Sets the setting for Autologin.
     * @param autoLogin
     */
    public final void setAutoLogin(boolean autoLogin) {
        try {
            store.setRecord(autoLoginRecord,
                    (autoLogin ? "Y".getBytes() : "N".getBytes()), 0, "Y".getBytes().length);
            this.autoLogin = autoLogin;
        } catch (RecordStoreException e) {}
    }

    /**
     * @return The array of stored Moods.
     */
    public final String[] getMoods() { return moods; }

    /**
     * Sets the user's list of moods
     * @param moodList
     */
    public final void setMoods(String[] moodList) {
        // Moods are encoded through encodeUtf8 because they are free text, unlike the friends
        // list; openStore decodes them with decodeBytes.
        String saveMoodString = StringUtil.join(moodList, '|');
        byte[] input = StringUtil.encodeUtf8(saveMoodString).getBytes();

        try {
            store.setRecord(moodsRecord, input, 0, input.length);
            moods = moodList;
        } catch (RecordStoreException e) {
        }
    }
    
    /**
     * @return The array of stored Communities.
     */
    public final String[] getCommunities() { return communities; }
    
    /**
     * Sets the user's list of Communities
     * @param communityList
     */
    public final void setCommunities(String[] communityList) {
        String saveCommunityList = StringUtil.join(communityList, '|');
        byte[] input = StringUtil.encodeUtf8(saveCommunityList).getBytes();

        try {
            store.setRecord(communitiesRecord, input, 0, input.length);
            communities = communityList;
        } catch (RecordStoreException e) {
        }
    }
    
    /**
     * @return The default privacy level.
     */
    public final int getPrivacyLevel() { return privacyLevel; }

    /**
     * 
     * @return Mood IDs array.
     */
		public final Integer[] getMoodIds() {
			// Converts each stored decimal string back to an Integer. After openStore reads an
			// empty record the array is empty and so is the result.
			Integer[] moodIdNum = new Integer[moodIds.length];
			for(int i = 0; i < moodIds.length; i++)
				moodIdNum[i] = Integer.valueOf(moodIds[i]);

			return moodIdNum;
		}
		
		/**
		 * @param moodIds New Mood IDs.
		 */
		public final void setMoodIds(Integer[] moodIds) {
			// The Integers are turned into decimal strings first, and those strings are what the
			// field keeps once the write succeeds.
			String[] strMoods = new String[moodIds.length];
			for(int i = 0; i < moodIds.length; i++)
				strMoods[i] = moodIds[i].toString();

			String saveString = StringUtil.join(strMoods, '|');
			// The text holds only digits, '-' and '|', so encodeUtf8 returns it unchanged.
			byte[] input = StringUtil.encodeUtf8(saveString).getBytes();
			try {
				store.setRecord(moodIdsRecord, input, 0, input.length);
				this.moodIds = strMoods;
			} catch(RecordStoreException e) {}		
		}

    /**
     * Sets the stored setting for the default privacy level
     * @param privacyLevel
     */
    public final void setPrivacyLevel(int privacyLevel) {
        // saveInt.length() equals the byte count only because the decimal text of an int is plain
        // ASCII; -12, for example, is 3 characters and 3 bytes.
        String saveInt = Integer.toString(privacyLevel);

        try {
            store.setRecord(privacyLevelRecord, saveInt.getBytes(), 0, saveInt.length());
            this.privacyLevel = privacyLevel;
        } catch(RecordStoreException e) {
        }
    }

    /**
     * @return The display mode, as in settings.
     */
    public final int getDisplayMode() { return displayMode; }

    /**
     * Sets the display mode
     * @param displayMode
     */
    public final void setDisplayMode(int displayMode) {
        String saveInt = Integer.toString(displayMode);

        try {
            store.setRecord(displayModeRecord, saveInt.getBytes(), 0, saveInt.length());
            this.displayMode = displayMode;
        } catch(RecordStoreException e) {
        }
    }
    

    /**
     * @return The user font size.
     */
    public final int getFontSize() { return fontSize; }

    /**
     * Sets User Font Size
     * @param userFontSize
     */
    public final void setFontSize(int userFontSize) {
        String saveInt = Integer.toString(userFontSize);

        try {
            store.setRecord(fontSizeRecord, saveInt.getBytes(), 0, saveInt.length());
            this.fontSize = userFontSize;
        } catch(RecordStoreException e) {
        }
    }

    /**
     * @return The user's timezone offset.
     */
    public final int getTimezoneOffset() { return timezoneOffset; }

    /**
     * Writes the server timezone offset to a record.
     */
    public final void setTimezoneOffset(int timezoneOffset) {
      String saveInt = Integer.toString(timezoneOffset);

      try {
         store.setRecord(timezoneRecord, saveInt.getBytes(), 0, saveInt.length());
         this.timezoneOffset = timezoneOffset;
      } catch(RecordStoreException e) {
      }
    }

    /**
     * @return The HTTP interface URL.
     */
    public final String getServerUrl() { return serverUrl; }

    /**
     * @param serverUrl The new HTTP interface URL.
     */
    public final void setServerUrl(String serverUrl) {
        // Stored as plain bytes and read back with new String, without the UTF-8 step.
        byte[] input = serverUrl.getBytes();

        try {
            store.setRecord(serverUrlRecord, input, 0, input.length);
            this.serverUrl = serverUrl;
        } catch(RecordStoreException e) {
        }
    }

    /**
     * @return The numbers of the friend groups offered as flags.
     */
    public final String[] getFlagValues() { return flagValues; }

    /**
     * Sets the numbers of the friend groups offered as flags.
     * @param valueList
     */
    public final void setFlagValues(String[] valueList) {
        // Joined and stored like the friends list, as plain bytes split on '|' when read.
        String saveValueString = StringUtil.join(valueList, '|');
        byte[] input = saveValueString.getBytes();

        try {
            store.setRecord(flagValuesRecord, input, 0, input.length);
            this.flagValues = valueList;
        } catch(RecordStoreException e) {
        }
    }

    /**
     * @return The index of the last chosen category.
     */
    public final int getCategoryIndex() { return categoryIndex; }

    /**
     * Stores the index of the chosen category.
     * @param categoryIndex
     */
    public final void setCategoryIndex(int categoryIndex) {
        // Stored as decimal text; openStore falls back to 0 when this record is empty.
        String saveInt = Integer.toString(categoryIndex);

        try {
            store.setRecord(categoryIndexRecord, saveInt.getBytes(), 0, saveInt.length());
            this.categoryIndex = categoryIndex;
        } catch(RecordStoreException e) {
        }
    }

    /**
     * @return The options code to set on the next details form.
     */
    public final int getOptions() { return options; }

    /**
     * Stores the options code.
     * @param options
     */
    public final void setOptions(int options) {
        String saveInt = Integer.toString(options);

        try {
            store.setRecord(optionsRecord, saveInt.getBytes(), 0, saveInt.length());
            this.options = options;
        } catch(RecordStoreException e) {
        }
    }

    /**
     * @return The flags code of the last chosen flags.
     */
    public final int getFlags() { return flags; }

    /**
     * Stores the flags code.
     * @param flags
     */
    public final void setFlags(int flags) {
        // The whole int is kept as one decimal number, so the set bits survive the round trip; for
        // example, 5 is stored as "5".
        String saveInt = Integer.toString(flags);

        try {
            store.setRecord(flagsRecord, saveInt.getBytes(), 0, saveInt.length());
            this.flags = flags;
        } catch(RecordStoreException e) {
        }
    }

    /**
     * @return A new record with the texts of the locally saved note.
     */
    public final NoteRecord getSavedRecord() {
        // Builds a new NoteRecord on every call, dated at call time, from the four saved texts;
        // changes to it are not stored until passed to saveRecord.
        NoteRecord record = new NoteRecord(new Date());
        record.setTitle(savedTitle);
        record.setBody(savedBody);
        record.setSubject(savedSubject);
        record.setRemark(savedRemark);
        return record;
    }

    /**
     * Saves the texts of a note locally.
     * @param record
     */
    public final void saveRecord(NoteRecord record) {
        // All four texts are encoded before any write. If a write fails, the earlier records keep
        // their new text while the saved fields still hold the previous texts.
        byte[] title = StringUtil.encodeUtf8(record.getTitle()).getBytes();
        byte[] body = StringUtil.encodeUtf8(record.getBody()).getBytes();
        byte[] subject = StringUtil.encodeUtf8(record.getSubject()).getBytes();
        byte[] remark = StringUtil.encodeUtf8(record.getRemark()).getBytes();

        try {
            store.setRecord(savedTitleRecord, title, 0, title.length);
            store.setRecord(savedBodyRecord, body, 0, body.length);
            store.setRecord(savedSubjectRecord, subject, 0, subject.length);
            store.setRecord(savedRemarkRecord, remark, 0, remark.length);
            // The fields are set only after all four writes succeed, so getSavedRecord reflects
            // what is in the store only when every write goes through.
            savedTitle = record.getTitle();
            savedBody = record.getBody();
            savedSubject = record.getSubject();
            savedRemark = record.getRemark();
        } catch(RecordStoreException e) {
        }
    }

    /**
     * @return If a saved note waits to be put back on the next edit form.
     */
    public final boolean isRecordPending() { return recordPending; }

    /**
     * Sets the mark of a saved note that waits for the next edit form.
     * @param pending
     */
    public final void setRecordPending(boolean pending) {
        try {
            // Same one-byte "Y"/"N" format as the other booleans; openStore reads anything but "Y"
            // as false.
            store.setRecord(recordPendingRecord,
                    (pending ? "Y".getBytes() : "N".getBytes()), 0, "Y".getBytes().length);
            this.recordPending = pending;
        } catch (RecordStoreException e) {}
    }
}
