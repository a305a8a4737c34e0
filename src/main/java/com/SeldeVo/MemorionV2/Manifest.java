package com.SeldeVo.MemorionV2;

//Take care of the variables shared with the Android manifest file 


public final class Manifest
		{
		/**
		 * This string has to match the permission name declared in the Android manifest.
		 */
		public static final class permission 
		{public static final String C2D_MESSAGE="com.SeldeVo.MemorionV2.permission.C2D_MESSAGE";
		 }
		}
