// Backend stand-in for the app's server (test scope): the shopping cart (CartService, and the cart
// calls of OrderService). Cart records are {id, userId, sku, quantity}; replies add the product fields.
package com.jallebex.patient.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class CartApi {

	static void register(BackendServer s) {
		// CartService.getCartItems → [CartItem]
		s.route("/appShoppingCart/getMyShoppingCarts.do", c -> {
			JsonArray out = new JsonArray();
			for (JsonObject item : c.state.mine("cart", c.userId())) {
				out.add(item(c, item));
			}
			return out;
		});

		// CartService.getCartItemCount → [{quantity}] (the callers read the last element's quantity)
		s.route("/appShoppingCart/getMyShoppingCartQuantity.do", c -> {
			int n = 0;
			for (JsonObject item : c.state.mine("cart", c.userId())) {
				n += State.num(item, "quantity");
			}
			JsonObject o = new JsonObject();
			o.addProperty("quantity", String.valueOf(n));
			JsonArray out = new JsonArray();
			out.add(o);
			return out;
		});

		// CartService.addToCart / OrderService.increaseProduct: {sku} → one more
		s.route("/appShoppingCart/addShoppingCart.do", c -> {
			String sku = c.str("sku");
			if (c.state.product(sku) == null) {
				throw Call.fail("商品不存在");
			}
			JsonObject item = itemOf(c, sku);
			if (item == null) {
				item = new JsonObject();
				item.addProperty("id", c.state.nextId("c"));
				item.addProperty("userId", c.userId());
				item.addProperty("sku", sku);
				item.addProperty("quantity", 0);
				c.state.list("cart").add(item);
			}
			item.addProperty("quantity", State.num(item, "quantity") + 1);
			c.msg = "已加入购物车";
			return null;
		});

		// OrderService.decreaseProduct: {sku} → one fewer (gone at 0); the order-confirm screen also sends
		// it for order lines that are not in the cart: nothing to take off then
		s.route("/appShoppingCart/updateShoppingCart.do", c -> {
			JsonObject item = itemOf(c, c.str("sku"));
			if (item == null) {
				if (c.state.product(c.str("sku")) == null) {
					throw Call.fail("购物车中没有该商品");
				}
				return null;
			}
			int n = State.num(item, "quantity") - 1;
			if (n <= 0) {
				c.state.remove("cart", item);
			} else {
				item.addProperty("quantity", n);
			}
			return null;
		});

		// CartService.deleteCartItems: data [CartItem, …] → those rows removed
		s.route("/appShoppingCart/deleteShoppingCart.do", c -> {
			for (JsonElement e : c.arr("data")) {
				String id = State.str(e.getAsJsonObject(), "id");
				for (JsonObject item : c.state.mine("cart", c.userId())) {
					if (id.equals(State.str(item, "id"))) {
						c.state.remove("cart", item);
					}
				}
			}
			c.msg = "删除成功";
			return null;
		});
	}

	private static JsonObject itemOf(Call c, String sku) {
		for (JsonObject item : c.state.mine("cart", c.userId())) {
			if (sku.equals(State.str(item, "sku"))) {
				return item;
			}
		}
		return null;
	}

	/** A cart row as CartItem reads it. */
	private static JsonObject item(Call c, JsonObject item) {
		JsonObject p = c.state.product(State.str(item, "sku"));
		JsonObject o = new JsonObject();
		o.addProperty("id", State.str(item, "id"));
		o.addProperty("sku", State.str(item, "sku"));
		o.addProperty("quantity", State.num(item, "quantity"));
		o.addProperty("commodityName", State.str(p, "commodityName"));
		o.addProperty("imagePath", State.img(State.str(p, "imagePath")));
		o.addProperty("spec", State.str(p, "spec"));
		o.addProperty("unit", State.str(p, "unit"));
		o.addProperty("projectShortName", State.str(p, "projectShortName"));
		o.addProperty("drugForm", State.str(p, "drugForm"));
		o.add("price", p.get("price"));
		o.addProperty("discountAmount", 0);
		return o;
	}
}
