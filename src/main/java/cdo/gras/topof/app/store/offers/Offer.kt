/*
 * Holds one store offer's fields as mutable, Serializable data.
 */
package cdo.gras.topof.app.store.offers

import java.io.Serializable

data class Offer(
    var name: String,
    var pkg: String,
    var keywords: String,
    var price: Int,
    var icon: String,
    var rate: Boolean,
    var installed: Boolean,
    var show: Boolean
) : Serializable
