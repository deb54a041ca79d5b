package talrinex.android.sdk;

/** An item the game sells; sellPrice is the total in balance units. */
public class Order {
	private final String name, serverId, productId, sn;
	private final int count, sellPrice;

	public Order(String name, int count, int sellPrice, String serverId, String productId, String sn) {
		this.name = name;
		this.count = count;
		this.sellPrice = sellPrice;
		this.serverId = serverId;
		this.productId = productId;
		this.sn = sn;
	}

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	public int getSellPrice() {
		return sellPrice;
	}

	public String getServerId() {
		return serverId;
	}

	public String getProductId() {
		return productId;
	}

	public String getSN() {
		return sn;
	}
}
