package types

import com.apollographql.apollo3.api.ObjectType

/** The schema's query root, on which RequestAd selects requestAd. */
val AdRequestRootType: ObjectType = ObjectType.Builder("Query").build()
