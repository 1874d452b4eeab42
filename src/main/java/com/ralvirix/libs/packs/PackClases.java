/*
 * Holds the fields of a pack list response and of each pack.
 */
package com.ralvirix.libs.packs;

public class PackClases {

	public class PacksResponse {
		public Pack[] packs;

		public PacksResponse() {
		}
	}

	public class Pack {
		public String _id;
		public String title;
		public String description;
		public String state;

		public Pack() {
		}

		/**
		 * Compares state exactly; a null state throws.
		 */
		public boolean isSusbcribed() {
			return state.equals("subscribed");
		}

		public boolean unsusbcribed() {
			return state.equals("unsubscribed");
		}
	}

}
