/*
 * Holds one shared set of audio status values (volume and its maximum, loudness, bass and its
 * maximum, treble, balance, fader and EQ) behind a singleton. All fields are static, so every
 * reference sees the same values no matter which instance writes them.
 */
package com.sz.easyway.ewaylink;

public class StatusData {
	/**
	 * Created when the class loads; the private constructor means getInstance always returns this
	 * one object.
	 */
	public static StatusData mStatusData = new StatusData();

	private StatusData() {
		init();
	}

	/**
	 * Runs from the constructor and can be called again to reset. Settings that may be unset (the
	 * loudness values, mmtten_wide and EQ) go to -1, while levels and maximums go to 0.
	 */
	public void init() {
		mLoud_2313 = -1;
		mVolume_max = 0;
		mmtten_wide = -1;
		maud_vol = 0;
		maud_loud = -1;
		maud_BAS = 0;
		maud_TER = 0;
		maud_BAL = 0;
		maud_FAD = 0;
		maude_EQ = -1;
		maude_BAS_max = 0;
	}
	

	public static StatusData getInstance() {
		return mStatusData;
	}

	// 2313
	private static int mLoud_2313 = -1;

	private static int mVolume_max = 0;

	public int getmVolume_max() {
		return mVolume_max;
	}

	public void setmVolume_max(int mVolume_max) {
		this.mVolume_max = mVolume_max;
	}

	// mmtten
	private static int mmtten_wide = -1;

	// aud
	private static int maud_vol = 0;
	private static int maud_loud = -1;
	private static int maud_BAS = 0;
	private static int maud_TER = 0;
	private static int maud_BAL = 0;
	private static int maud_FAD = 0;
	private static int maude_EQ = -1;
	private static int maude_BAS_max = 0;

	public int getMmtten_wide() {
		return mmtten_wide;
	}

	public void setMmtten_wide(int mmtten_wide) {
		this.mmtten_wide = mmtten_wide;
	}

	public int getMaud_vol() {
		return maud_vol;
	}

	public void setMaud_vol(int maud_vol) {
		this.maud_vol = maud_vol;
	}

	public int getMaud_loud() {
		return maud_loud;
	}

	public void setMaud_loud(int maud_loud) {
		this.maud_loud = maud_loud;
	}

	public int getMaud_BAS() {
		return maud_BAS;
	}

	public void setMaud_BAS(int maud_BAS) {
		this.maud_BAS = maud_BAS;
	}

	public int getMaud_TER() {
		return maud_TER;
	}

	public void setMaud_TER(int maud_TER) {
		this.maud_TER = maud_TER;
	}

	public int getMaud_BAL() {
		return maud_BAL;
	}

	public void setMaud_BAL(int maud_BAL) {
		this.maud_BAL = maud_BAL;
	}

	public int getMaude_EQ() {
		return maude_EQ;
	}

	public void setMaude_EQ(int maude_EQ) {
		this.maude_EQ = maude_EQ;
	}


	public int getmLoud_2313() {
		return mLoud_2313;
	}

	public void setmLoud_2313(int mLoud_2313) {
		this.mLoud_2313 = mLoud_2313;
	}

	public int getMaud_FAD() {
		return maud_FAD;
	}

	public void setMaud_FAD(int maud_FAD) {
		this.maud_FAD = maud_FAD;
	}


	public int getMaud_BAS_max() {
		return maude_BAS_max;
	}

	public void setMaud_BAS_max(int aude_BAS_max) {
		this.maude_BAS_max = aude_BAS_max;
	}
	
}
