package com.melnemex.games.thevoltbrothers.elements;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.World;

import java.io.Serializable;

public class ElementBall implements Serializable {
	private static final long serialVersionUID = -1681032716490156645L;

	// Indica si la bola está siendo utilizada
	public boolean used = false;

	// Indica si la bola está dentro del tubo
	public boolean inTube = true;

	// Indica dónde está la bola, determina sus bits de colisión
	public int where = 0;

	// Número de la bola
	public int which = 0;

	// Nivel de la bola
	public int level = 0;

	// Posición de la bola
	public float x = 0;

	public float y = 0;

	// Ángulo de la bola
	public float rotation = 0;

	// Radio de la bola
	public float radius = 0;

	// Posición y ángulo previos
	public float px = 0;

	public float py = 0;

	public float pr = 0;

	// Copia de la posición y el ángulo actuales
	public float rx = 0;

	public float ry = 0;

	public float rr = 0;

	// Cuerpo físico de la bola
	public Body body = null;

	// Posición física de la bola
	public Vector2 xy = new Vector2();

	// Parámetros de la bola
	public FixtureDef fixtureDef = null;

	public BodyDef bodyDef = null;

	public CircleShape circleShape = null;

	// Constructor de ElementBall, sin cuerpo físico
	public ElementBall() {
		body = null;
	}

	// Reasignamos el cuerpo físico
	public void reassignBody(
			World world) {
		// An old body is destroyed only if it belongs to this world. A body in another world is
		// left there, and only the reference is replaced.
		if (body != null)
			if (body.getWorld() == world) {
				world.destroyBody(body);
			}

		if (circleShape == null)
			circleShape = new CircleShape();
		// Physics units are a tenth of game units, so radius 20 becomes 2.0. Position uses the
		// same scale, and refreshBody multiplies by 10 to convert back.
		circleShape.setRadius(radius * 0.1f);

		// Crear la definición si no existe
		if (fixtureDef == null) {
			// The definitions are built once and reused on later reassignments; only the shape,
			// filter and position are updated each time.
			fixtureDef = new FixtureDef();
			fixtureDef.density = 1.0f;
			fixtureDef.friction = 0.3f;
			fixtureDef.restitution = 0.6f;
		}
		fixtureDef.shape = circleShape;
		// Two bodies collide only if each one's mask contains the other's category. where 1 has
		// category 2 and mask 18 (2|16). where 0 has category 1 and mask 13 (1|4|8), so balls with
		// where 0 and where 1 never collide.
		if (where == 1) {
			fixtureDef.filter.categoryBits = 2;
			fixtureDef.filter.maskBits = 18;
		} else {
			fixtureDef.filter.categoryBits = (short) (1 << where);
			fixtureDef.filter.maskBits = 13;
		}
		fixtureDef.filter.groupIndex = 0;

		// Crear la definición si no existe
		if (bodyDef == null) {
			bodyDef = new BodyDef();
			bodyDef.allowSleep = true;
		}
		bodyDef.position.set(x * 0.1f, y * 0.1f);
		bodyDef.angle = rotation;

		// Crear cuerpo
		body = world.createBody(bodyDef);
		body.createFixture(fixtureDef);
		body.setType(BodyDef.BodyType.DynamicBody);
		body.setTransform(x * 0.1f, y * 0.1f, rotation);
		body.setSleepingAllowed(true);

		// Previous and copied pose are set to the current pose, so the new body starts with no
		// recorded motion.
		rx = x;
		ry = y;
		rr = body.getAngle();
		px = x;
		py = y;
		pr = rr;
		rotation = rr;
	}

	// Actualizar cuerpo
	public void refreshBody(
			World world) {
		// With no body, the stored position and angle stay as they are.
		if (body != null) {
			xy = body.getPosition();
			x = xy.x * 10.0f;
			y = xy.y * 10.0f;
			rotation = body.getAngle();
			rx = x;
			ry = y;
			rr = rotation;
		}
	}
}
