/*
 * Drives one enemy per game tick: update dispatches on type, running behave for alerted enemies
 * and think for the others, then advances timer and the flash counter. think moves the enemy
 * between nodes held in the GameCanvas entity arrays, chosen through findFreeLink, and switches
 * among its modes when findTarget reports the player. behave handles alerted enemies, which turn
 * toward and shoot the player or a linked entity, or arm a bomb timer. findTarget is the shared
 * sighting test: it returns a direction or 255 and writes its aim and detection results into
 * GameCanvas statics. draw renders the sprite for the current type and facing relative to the
 * camera.
 */
import com.nokia.mid.ui.DirectGraphics;

class Enemy {

	/**
	 * Identifies this enemy in shared state: it is stored as GameCanvas.aimedGuard and spottedBy,
	 * and passed as the bullet owner in fire.
	 */
	short slot ;
	/**
	 * dir is a facing from 0 to 7, kept in range with & 7 and used to index GameCanvas.directions
	 * and the muzzle tables; type selects both sprite and behaviour.
	 */
	short type, dir ;
	short x, y ;
	/**
	 * Zero makes draw use walking frames; behave sets it to 2 while turning the other way.
	 */
	short counter ;
	short speed, animStep ;
	int flashTick ;
	/**
	 * Counts up once per update; shots compare it with reloadTimes, relocation with 75, and type
	 * 100 is drawn only while it is negative.
	 */
	int timer ;
	/**
	 * Both index the GameCanvas entity arrays; behave may store 255 in target when findFreeLink
	 * finds nothing.
	 */
	short target, home ; 	//home: linked to this target
	short entity;
	short goal;		//direction to face when scanning ends
	/**
	 * Squared distance to the target node from the previous mode 0 tick; resetting it to 40000
	 * lets the first step after choosing a node count as progress.
	 */
	int bestDist;
	byte stepX, stepY ;
	int lastPlayerX, lastPlayerY;
	/**
	 * Modes, by the code's own comments: 0 walk to node, 1 approaching, 2 hunting, 3 pause or
	 * shoot, 4 forced sighting of the player, 5 idle.
	 */
	short mode ;
	boolean alerted ;
	byte health ;

	public void draw ( ) {
		// Every other pair of flash ticks (bit 1 of flashTick) shifts the palette to flash the
		// sprite; the offset is reset at the end of draw, so any early return skips that reset.
		if ( ( flashTick >> 1 & 1 ) != 0 ) {
			GameCanvas.paletteOffset = 5 << 5;
		}

		int f	= -1;
		int frameCount = 0;
		int transform = 0;
		int param = this.dir;	//initial dir
		int subFrame = 0;
		int screenX = this.x - GameCanvas.cameraX ;
		int screenY = this.y - GameCanvas.cameraY ;

		switch ( this.type ) {
			case 2:
				f = 5;
				frameCount = 5;
				// Directions 0 to 4 have their own frames and 5 to 7 reuse them mirrored, so dir 6
				// draws frame 2 flipped.
				if ( param <= 4 ) {
					subFrame = param;
				} else {
					subFrame = 8 - param;
					transform = DirectGraphics.FLIP_HORIZONTAL;	//horizontal flip
				}
				break;

			case 3:
				f = 6;
				frameCount = 5;
				if ( param <= 4 ) {
					subFrame = param;
				} else {
					subFrame = 8 - param;
					transform = DirectGraphics.FLIP_HORIZONTAL;
				}
				break;

			case 4:
				f = 7;
				frameCount = 1 ;
				subFrame = param = 0;
				break;

			case 1:
				f = 3 ;

				// Same mirroring for the body: dir 7 uses param 1 with a horizontal flip.
				if ( this.dir > 4 ) {
					transform = DirectGraphics.FLIP_HORIZONTAL;
					param = 8 - this.dir;
				}

				// Body frames come five per direction; when counter is 0 the low two bits of animStep
				// pick one of the walking frames after the standing one.
				subFrame	= ( counter == 0 ? 5 * param + 1 + ( animStep & 3 ) : 5 * param );
				// The body is drawn 11 pixels lower from a 25-frame strip; the second draw below
				// uses f 4 with the unmirrored-range param as its frame.
				GameCanvas.drawSprite( GameCanvas.screenGraphics, f, screenX, screenY + 11, subFrame, transform, 25 );
				f += 1 ; frameCount = 5;
				subFrame	= param;

				break;

			case 100:
				// Type 100 is drawn only while timer is negative; animStep counts up to 5 in update,
				// giving frames 0..2.
				if ( timer < 0 ) {
					f = 8 ;
					subFrame = animStep >>> 1;
					frameCount = 4;
				} else {
					return;
				}
		}

		// f stays -1 for types not listed, so nothing is drawn for them.
		if ( f > 0 ) {
			GameCanvas.drawSprite( GameCanvas.screenGraphics, f, screenX, screenY, subFrame, transform, frameCount );
		}

		GameCanvas.paletteOffset = 0 ;
	}

	/**
	 * Starting value for timer when a shot sequence begins, indexed by difficulty plus alarmState,
	 * so that sum must stay in 0..5; -3 makes the first shot wait three ticks longer than 0.
	 */
	final static byte DELAY_HUNTING_RUSH[] = {	-3, -2, -1, -1, 0, 1 } ;

	//find target to shoot or march or hug
	public int findTarget() {

		int targetX = Stage.playerX + 8 ;
		int targetY = Stage.playerY + 8 ;
		int sourceX = x + 8, srcY = y + 12 ;

		// Enemies outside a window of roughly one screen around the camera never see the player.
		if ( this.x - GameCanvas.cameraX >= 128
				|| this.x - GameCanvas.cameraX <= -15
				|| this.y - GameCanvas.cameraY <= -15
				|| this.y - GameCanvas.cameraY >= 128 ) {
			return 255;
		}

		if ( !Stage.hasLineOfSight( targetX, targetY, sourceX, srcY ) ) {
			return 255 ;
		}

		int dx = targetX - sourceX;
		int dy = targetY - srcY;
		// Stores the direction toward the player in sightDirection, which later code reads as the
		// last scanned direction even when this method returns 255.
		GameCanvas.sightDirection = ( short ) Stage.directionOf( GameCanvas.sightDirection, dx, dy, true );
		// Tests whether the player faces this enemy: sightDirection+4 points from player to enemy,
		// and values 0..2 mean the facing is within one step of it; facing 3 and sightDirection 7
		// give (16+3-11+1)&7 = 1.
		byte facingOffset = ( byte ) ( ( 16 + Stage.facing - ( GameCanvas.sightDirection + 4 ) + 1 ) & 7 );
		if ( facingOffset <= 2 ) {
			// Keeps only the nearest facing enemy of this tick: aimDistanceSq holds the smallest
			// sightDistanceSq seen so far, and the later range check depends on sightDistanceSq from
			// the line of sight test.
			if ( GameCanvas.sightDistanceSq < GameCanvas.aimDistanceSq ) {
				GameCanvas.aimedGuard = this.slot ;
				GameCanvas.aimDistanceSq = GameCanvas.sightDistanceSq ;
				GameCanvas.aimX = ( short ) sourceX ;
				GameCanvas.aimY = ( short ) srcY ;
				GameCanvas.aimFacingOffset = facingOffset ;
			}
		}
		// Per-difficulty sight range, with the column shifted by type and alarmState.
		if ( GameCanvas.sightDistanceSq > GameCanvas.sightLimits[ GameCanvas.difficulty ][ 2 + this.type + GameCanvas.alarmState ] ) {
			return 255;
		}

		// A negative dot product with the facing vector means the player is behind this enemy.
		if ( dx * GameCanvas.directions[ this.dir ][ 0 ] + dy * GameCanvas.directions[ this.dir ][ 1 ] < 0 ) {
			return 255;
		}

		// Only the first enemy to spot the player is recorded; once detected, each sighting
		// restarts the alert countdown.
		if ( GameCanvas.detected ) {
			GameCanvas.alertCountdown = 40;		//extend the time of alert
		} else if ( GameCanvas.spottedBy == -1 ) {
			GameCanvas.spottedBy = this.slot ;
		}

		return GameCanvas.sightDirection ;

	}

	public void update() {
		switch ( this.type ) {
			case 4:
			case 101: break;

			case 100:
				// Stops at 5, which keeps the drawn frame index at 2 or less.
				if ( this.animStep <= 4 ) {
					this.animStep++;
				}
				break;

			default:
				if ( this.alerted ) {
					this.behave() ;
				} else {
					this.think() ;

				}
		}

		this.timer++ ;

		// flashTick runs from 1 to 7 and then clears; 0 means no flash.
		if ( this.flashTick > 0 ) {
			this.flashTick++ ;
			if ( this.flashTick >= 8 ) {
				this.flashTick = 0 ;
			}
		}

	}
	
	/**
	 * Aims a bullet at the player (speed 10) or at the linked target entity (speed 20), then
	 * raises the alert.
	 */
	public void fire ( boolean shootPlayer ) {

		int sourceX = this.x + 8;
		int sourceY = this.y + 9;

		int dx, dy;

		if ( shootPlayer ) {	// shoot player

			dx = Stage.playerX + 8 - sourceX;
			dy = Stage.playerY + 9 - sourceY;

			// Splits the speed by Manhattan distance: dx 30, dy -10 gives d 40 and a velocity of 7
			// and -2, since integer division truncates toward zero.
			int d = ( dx >= 0 ? dx : -dx ) + ( dy >= 0 ? dy : -dy );
			if ( d == 0 ) {
				d = 1 ;	//avoid division by zero
			}

			final int MISSILE_SPEED = 10;
			dx = MISSILE_SPEED * dx / d;
			dy = MISSILE_SPEED * dy / d;
		} else {			// shoot the linked target
			dx = GameCanvas.entityX[ this.target ] + 8 - sourceX;
			dy = GameCanvas.entityY[ this.target ] + 9 - sourceY;

			int d = ( dx >= 0 ? dx : -dx ) + ( dy >= 0 ? dy : -dy );
			if ( d == 0 ) {
				d = 1 ;
			}

			dx = 20 * dx / d;
			dy = 20 * dy / d;
		}

		// The bullet starts at a per-type, per-direction muzzle offset, and the gap between the
		// aim origin and the muzzle is passed as its own argument.
		sourceX = this.x + GameCanvas.muzzleX[ this.type ][ this.dir ];	// start position
		int startY = this.y + GameCanvas.muzzleY[ this.type ][ this.dir ];
		GameCanvas.spawnBullet( sourceX, startY, sourceY - startY, dx, dy, this.slot ) ;
		GameCanvas.raiseAlert();

	}

	public void behave() {
		// Looks for an entity linked to home; 0xff means none, and target is overwritten with the
		// result either way.
		int targetLink = GameCanvas.findFreeLink( this.home, 0xff );
		this.target = ( short ) targetLink ;

		if ( targetLink == 0xff ) {
			// Mode 4 skips the scan and turns to the player in the switch below.
			if ( this.mode != 4 ) {	//non forced scanning
				if ( GameCanvas.detected ) {
					this.dir = ( short ) Stage.directionOf( this.dir, Stage.playerX - this.x, Stage.playerY - this.y, true );
				}

				int wp = findTarget();

				// Seeing the player faces it and starts mode 3 with the rush delay, unless mode is
				// already 3 or more, so the delay is not restarted each tick.
				if ( wp != 255 ) {
					this.dir = ( short ) wp;
					if ( this.mode >= 3 ) {
						;
					} else {
						this.timer = DELAY_HUNTING_RUSH[ GameCanvas.difficulty + GameCanvas.alarmState ];
						this.mode = 3;
					}
				} else  {
					// After losing sight in mode 3 the enemy keeps the last sighted direction
					// while sightDistanceSq is under 10; otherwise it drops to mode 2.
					if ( this.mode == 3 ) {
						if ( GameCanvas.sightDistanceSq < 10 ) {	//follow the last scaned position
							if ( GameCanvas.sightDirection != 255 ) {
								this.dir = GameCanvas.sightDirection;
							}
						} else {
							this.mode = 2;	//perform patrol circumscribed circle
						}
					}
				}
			}

			switch ( this.mode ) {
				case 1:
					// Every 10 ticks turns one step toward goal by the shorter way: goal 2 with
					// dir 7 gives (8+2-7)&7 = 3, so dir becomes 0.
					if ( this.timer % 10 == 0 ) {
						if ( ( 8 + this.goal - this.dir & 7 ) <= 4 ) {
							this.dir = ( short ) ( this.dir + 1 & 7 ) ;
							this.counter = 0;
						} else {
							this.dir = ( short ) ( this.dir + 7 & 7 ) ;
							this.counter = 2 ;
						}

						if ( this.dir == this.goal ) {	//patrol finished
							this.mode = 0 ;
						}

						this.timer = 0 ;
					}
					break;

				case 2: break;	//patrol, offline

				case 3:	// arrived
					// Shoots once timer exceeds the reload time for this difficulty and type, then
					// restarts the wait.
					if ( this.timer > GameCanvas.reloadTimes[ GameCanvas.difficulty ][ 2 + this.type ] ) {

						this.fire( true );
						this.timer = 0 ;

					}

					this.counter = 0 ;
					break;

				case 0: break;	//approaching
				
				case 4:	// sight player
					this.dir = ( short ) Stage.directionOf( this.dir, Stage.playerX - this.x, Stage.playerY - this.y, true );
					this.mode = 3 ;
					this.timer = DELAY_HUNTING_RUSH[ GameCanvas.difficulty + GameCanvas.alarmState ] ;
					break;

			}

		} else {
			// With a linked entity, the enemy faces that entity's centre before scanning for the
			// player.
			this.dir = ( short ) Stage.directionOf( this.dir, GameCanvas.entityX[ targetLink ] + 8 - this.x, GameCanvas.entityY[ targetLink ] + 9 - this.y, true );
			int wp = findTarget();

			// Mode 4 forces the response even when the player is not in sight.
			if ( wp != 255 || this.mode == 4 ) {
				if ( this.mode != 3 ) {
					this.timer = DELAY_HUNTING_RUSH[ GameCanvas.difficulty + GameCanvas.alarmState ] ;
					this.mode = 3 ;
				}

				short timerSlot = GameCanvas.entityTimerSlot[targetLink];

				// 255 means the linked entity is no bomb timer; any other value is the timer's slot,
				// and arming it unlinks this enemy's home.
				if ( timerSlot != 255 ) {	//arrived the bomb
					GameCanvas.timerTicks[ timerSlot ] = 109;	// start countdown
					GameCanvas.canLeaveZone = false ;	//only bomb case

					GameCanvas.unlinkEntity( this.home );

					this.dir = ( short ) Stage.directionOf( this.dir, Stage.playerX - this.x, Stage.playerY - this.y, true );

					GameCanvas.showMessage( "Bomb armed" , null, null );
				} else {
					// Shoots the linked entity after the reload time; until then the message is
					// shown on every tick.
					if ( this.timer > GameCanvas.reloadTimes[ GameCanvas.difficulty ][ 2 + this.type ] ) {
						this.fire( false );
						this.timer = 0;
					} else {
						GameCanvas.showMessage( "Detected hostage" , "execution", null );
					}
				}

			}
		}
	}

	public void think() {

		int dx = Stage.playerX - this.x ;
		int dy = Stage.playerY - this.y ;
		// Forced sighting (mode 4) or an active detection turns the enemy toward the player unless
		// it is idle; the rush delay is set only when not detected.
		if ( this.mode == 4 || this.mode != 5 && GameCanvas.detected ) {
			this.dir = ( short ) Stage.directionOf( this.dir, dx, dy, true );
			if ( !GameCanvas.detected ) {
				this.timer = DELAY_HUNTING_RUSH[ GameCanvas.difficulty + GameCanvas.alarmState ] ;
			}
		}

		int waypoint = findTarget() ;

		// Idle enemies ignore the sighting result.
		if ( this.mode == 5 ) {	//idle
			waypoint = this.dir;
		} else {
			this.lastPlayerX = Stage.playerX;
			this.lastPlayerY = Stage.playerY;
			if ( waypoint != 255 ) {
				// Beyond 30 pixels the enemy approaches at speed 3 plus the alert bonus, and the
				// delay is set only on entering mode 1; within 30 it stops in mode 2.
				if ( dx * dx + dy * dy > 900 ) {	//30 pixels
					if ( this.mode != 1 ) {
						this.mode = 1;
						this.timer = DELAY_HUNTING_RUSH[ GameCanvas.difficulty + GameCanvas.alarmState ] ;
					}

					this.counter = 0 ;
					this.speed = ( short ) ( 3 + GameCanvas.alertSpeedBonus );
				} else {	//stay, waiting
					this.mode = 2;
					this.counter = 0 ;
				}
			}
		}

		switch ( this.mode ) {
			case 0:	// rush
				dx = GameCanvas.entityX[ this.target ] - this.x ;
				dy = GameCanvas.entityY[ this.target ] - this.y ;

				int d = dx * dx + dy * dy ;
				// Arrival is reaching the node or no longer getting closer, which catches
				// overshoot when a step of speed pixels passes the node.
				if ( d == 0 || d >= bestDist ) {	// reach the node
					short nodeX = GameCanvas.entityX[ this.target ] ;
					short nodeY = GameCanvas.entityY[ this.target ] ;
					// Snaps onto the node unless that would overlap the player's 10 by 18 box.
					if ( !( Stage.playerX < nodeX + 10 && Stage.playerX + 10 >= nodeX && Stage.playerY < nodeY + 18 && Stage.playerY + 18 >= nodeY ) ) {
						x = nodeX;
						y = nodeY;
					}

					this.mode = 3 ;
					this.timer = 0 ;
				} else {
					// Each axis steps by -1, 0 or 1, so diagonal movement covers speed pixels on
					// both axes.
					stepX = stepY = 0;	//initial
					if ( dx > 0 ) {
						stepX = 1;
					} else if ( dx < 0 ) {
						stepX = -1;
					}
					if ( dy > 0 ) {
						stepY = 1;
					} else if ( dy < 0 ) {
						stepY = -1 ;
					}

					this.dir = ( short ) Stage.directionOf( dir, stepX, stepY, false );

					int nX = x + stepX * speed ;
					int nY = y + stepY * speed ;
					boolean contained	= Stage.playerX < nX + 10 && Stage.playerX + 10 >= nX && Stage.playerY < nY + 18 && Stage.playerY + 18 >= nY ;
					// A step that would overlap the player's box is skipped for this tick.
					if ( !contained ) {
						if ( this.mode == 0 || this.mode == 3 ) {
							x = ( short )nX;
							y = ( short )nY;
						} else {	//apply movement blocking
							if ( Stage.isBlocked( x, y, stepX, stepY, speed, dir, true ) ) {
								;
							} else {
								x = ( short ) Stage.resolvedX;
								y = ( short ) Stage.resolvedY;
								this.dir = ( short ) Stage.resolvedDir ;
							}
						}
					}

					// At speed 2 or less the walk animation advances only on odd ticks, half the
					// rate.
					if ( this.speed <= 2 ) {
						this.animStep += GameCanvas.tickCount & 1 ;
					} else {
						this.animStep++;
					}
				}

				this.bestDist = d ;
				break;

			case 3:	// pause a while
				// A pause time of 0 leaves the enemy waiting at this node with no further updates
				// in think.
				if ( GameCanvas.entityPauseTime[ this.target ] != 0 ) {
					if ( this.timer >= GameCanvas.entityPauseTime[ this.target ] ) {
						//check if the target is still available
						int t = GameCanvas.findFreeLink( this.target, this.home );
						if ( t != 255 ) {	//taken
							this.home = this.target ;
							this.target = ( short ) t ;

							this.bestDist = 40000 ;
						}
						this.mode = 0 ;
						break;
					} else {
						break;
					}
				} else {
					return;
				}

			case 2:	// hunting player
				int nearby = findTarget();
				if ( nearby != 255 ) {	// alarm
					this.dir = ( short ) nearby ;
					
					if ( this.timer > GameCanvas.reloadTimes[ GameCanvas.difficulty ][ 2 + this.type ] ) {	// attack
						this.fire( true ) ;
						this.timer = 0;
					}
				}

				//waited too long: place a new node at the farthest free spot
				if ( this.timer > 75 ) {
					// The current node is moved to the enemy's spot so it can anchor a new pair of
					// nodes.
					GameCanvas.entityX[ this.target ] = this.x;
					GameCanvas.entityY[ this.target ] = this.y;

					// All four link slots of both nodes are cleared, then slot 0 links them to
					// each other.
					int t = GameCanvas.findFreeLink( this.target, this.home );
					for ( int i = 0; i < 4; i ++ ) {
						GameCanvas.linkTargets[ i ][ this.target ] = 255 ;
						GameCanvas.linkTargets[ i ][ t ] = 255 ;
					}
					GameCanvas.linkTargets[ 0 ] [ this.target ] = ( short ) t;	//link both nodes
					GameCanvas.linkTargets[ 0 ] [ t ] = ( short ) this.target;

					// Probes the four directions and keeps the farthest wall distance, skipping
					// results of 16383; up 20, down 35, left 10, right 50 give cX = x+50, cY = y.
					int b = 0, bb = 0 ;
					int cX = this.x, cY = this.y;
					bb = Stage.distanceToWall( this.x, this.y, 0, -1, true ) - 1 ;	//up
					if ( bb != 16383 ) {
						cY = this.y - bb ;
						b = bb ;
					}
					bb = Stage.distanceToWall( this.x, this.y, 0, 1, true ) - 1 ;	//down
					if ( bb != 16383 && b < bb ) {
						cY = this.y + bb ;
						b = bb ;
					}
					bb = Stage.distanceToWall( this.x, this.y, -1, 0, true ) - 1 ;	//left
					if ( bb != 16383 && b < bb ) {
						cX = this.x - bb ;
						cY = this.y ;
						b = bb ;
					}
					bb = Stage.distanceToWall( this.x, this.y, 1, 0, true ) - 1 ;	//right
					if ( bb != 16383 && b < bb ) {
						cX = this.x + bb ;
						cY = this.y ;
						b = bb ;
					}
					GameCanvas.entityX[ t ] = ( short )cX;	//free position
					GameCanvas.entityY[ t ] = ( short )cY;
						
					// Walks slowly to the new node, with the old node becoming home.
					this.speed = 2 ;
					this.mode = 0 ;	//patrol
					this.home = this.target ;
					this.target = ( short ) t ;
					bestDist = 40000 ;
				} else {
					if ( mode == 2 || nearby == 255 ) {
						return;
					}

					if ( this.timer > 75 ) {
						return;
					}

					stepX = GameCanvas.directions[ this.dir ][ 0 ];
					stepY = GameCanvas.directions[ this.dir ][ 1 ];

					int nX = x + stepX * speed;
					int nY = y + stepY * speed;

					boolean contained	= Stage.playerX < nX + 10 && Stage.playerX + 10 >= nX && Stage.playerY < nY + 18 && Stage.playerY + 18 >= nY ;

					if ( !contained ) {
						//next location
						boolean valid = Stage.isBlocked( x, y, stepX, stepY, speed, dir, true );

						if ( !valid ) {
							x = ( short ) Stage.resolvedX;
							y = ( short ) Stage.resolvedY;
							this.dir = ( short ) Stage.resolvedDir ;
						}

						if ( !valid ) {
							if ( this.speed <= 2 ) {
								this.animStep += GameCanvas.tickCount & 1 ;
							} else {
								this.animStep++ ;
							}
						}
					}
				}

				break;

			case 1: // approaching
				int wp = findTarget();
				if ( wp != 255  ) {	// alarm
					this.dir = ( short ) wp ;
					if ( this.timer > GameCanvas.reloadTimes[ GameCanvas.difficulty ][ 2 + this.type ] ) {
						this.fire( true ) ;
						this.timer = 0;
					}
				}

				// Same relocation as in mode 2 when the wait runs past 75 ticks.
				if ( this.timer > 75 ) {
					GameCanvas.entityX[ this.target ] = this.x;
					GameCanvas.entityY[ this.target ] = this.y;

					int t = GameCanvas.findFreeLink( this.target, this.home );
					for ( int i = 0; i < 4; i ++ ) {
						GameCanvas.linkTargets[ i ][ this.target ] = 255 ;
						GameCanvas.linkTargets[ i ][ t ] = 255 ;
					}
					GameCanvas.linkTargets[ 0 ] [ this.target ] = ( short ) t;	//link both nodes
					GameCanvas.linkTargets[ 0 ] [ t ] = ( short ) this.target;

					int b = 0, bb = 0 ;
					int cX = this.x, cY = this.y;
					bb = Stage.distanceToWall( this.x, this.y, 0, -1, true ) - 1 ;	//up
					if ( bb != 16383 ) {
						cY = this.y - bb ;
						b = bb ;
					}
					bb = Stage.distanceToWall( this.x, this.y, 0, 1, true ) - 1 ;	//down
					if ( bb != 16383 && b < bb ) {
						cY = this.y + bb ;
						b = bb ;
					}
					bb = Stage.distanceToWall( this.x, this.y, -1, 0, true ) - 1 ;	//left
					if ( bb != 16383 && b < bb ) {
						cX = this.x - bb ;
						cY = this.y ;
						b = bb ;
					}
					bb = Stage.distanceToWall( this.x, this.y, 1, 0, true ) - 1 ;	//right
					if ( bb != 16383 && b < bb ) {
						cX = this.x + bb ;
						cY = this.y ;
						b = bb ;
					}
					GameCanvas.entityX[ t ] = ( short )cX;	//free position
					GameCanvas.entityY[ t ] = ( short )cY;
						
					this.speed = 2 ;
					this.mode = 0 ;	//patrol
					this.home = this.target ;
					this.target = ( short ) t ;
					bestDist = 40000 ;
				} else {
					if ( this.mode == 2 || wp == 255 ) {
						return ;
					}

					if ( this.timer > 75 ) {
						return;
					}

					// While the player is in sight, steps along the facing direction.
					this.stepX = GameCanvas.directions[ this.dir ][ 0 ];
					this.stepY = GameCanvas.directions[ this.dir ][ 1 ];

					int nX = this.x + this.stepX * this.speed;
					int nY = this.y + this.stepY * this.speed;
					
					boolean contained	= Stage.playerX < nX + 10 && Stage.playerX + 10 >= nX && Stage.playerY < nY + 18 && Stage.playerY + 18 >= nY ;

					if ( contained ) {
						break ;
					}

					// When isBlocked returns false, the position and facing are taken from
					// Stage.resolvedX, resolvedY and resolvedDir and the walk animation advances.
					boolean valid = Stage.isBlocked( this.x, this.y, this.stepX, this.stepY, this.speed, this.dir, true );

					if ( !valid ) {
						x = ( short ) Stage.resolvedX;
						y = ( short ) Stage.resolvedY;
						this.dir = ( short ) Stage.resolvedDir ;
					}

					if ( !valid ) {
						if ( this.speed <= 2 ) {
							this.animStep += GameCanvas.tickCount & 1;
						} else {
							this.animStep++;
						}
					}
				}
				break;
		}
	}

}
