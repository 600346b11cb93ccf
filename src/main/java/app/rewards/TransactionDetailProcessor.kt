package app.rewards

import app.action2.Data

/**
 * Prepares a GETTRANSACTIONDETAIL response for display, like the history's processTransactions in
 * OfferDataProcessor does for each transaction.
 */
object TransactionDetailProcessor {
    /**
     * Adds derivedData.cpgRewards (the rewards whose issuanceType is CPG, in any case) and
     * derivedData.redeemed ("true" when totalRedeemed is above 0). The response is changed in
     * place and returned; a null or empty one is returned as it is.
     */
    fun process(transactionDetail: Data?): Data? {
        if (transactionDetail == null || transactionDetail.isEmpty) return transactionDetail
        val derivedData = transactionDetail.getData("derivedData") ?: Data()
        val cpgRewards = transactionDetail.getDataList("rewards")
            .filter { it.getString("issuanceType").equals("CPG", ignoreCase = true) }
        derivedData.remove("cpgRewards")
        derivedData.putDataList("cpgRewards", cpgRewards)
        val totalRedeemed = transactionDetail.getString("totalRedeemed").toDoubleOrNull() ?: 0.0
        derivedData.putString("redeemed", (totalRedeemed > 0).toString())
        transactionDetail.putData("derivedData", derivedData)
        return transactionDetail
    }
}
